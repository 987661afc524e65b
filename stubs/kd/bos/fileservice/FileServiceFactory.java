/* Stand-in for the host platform's file services. */
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getImageFileService() {
        return new FileService();
    }
}
