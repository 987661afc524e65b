/* Stand-in for the host platform's file server: the stored path of a file (kept as it is given). */
package kd.bos.fileservice;

public class FileService {

    public String getRealPath(String path) {
        return path;
    }
}
