/*
 * Reads a zip from the classpath and hands each file entry, by its entry name and its UTF-8 text,
 * to the integration cloud's schema import service one by one, stopping at the first reported
 * failure.
 */
package kd.scm.pbd.business;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;

/**
 * 集成对象导入：解压类路径下的集成对象压缩包，逐个导入集成云
 */
public class IscSchemaImUtils {

    /**
     * @param filePath 类路径下的压缩包，如"TYC.zip"；每个文件为一个集成对象(JSON)
     */
    public void decompressionFileAndImport(String filePath) throws IOException {
        // The leading slash makes the path absolute on the classpath rather than relative to this
        // class's package.
        InputStream in = IscSchemaImUtils.class.getResourceAsStream("/" + filePath);
        if (in == null) {
            throw new KDBizException("集成对象文件不存在：" + filePath);
        }
        try (ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Reads only the current entry, since the zip stream ends each read at that
                // entry's end.
                String schema = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                Map<?, ?> result = (Map<?, ?>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "importSchema", entry.getName(), schema);
                // Entries imported before a failure stay imported.
                if (!Parser.toBoolean(result.get("success"))) {
                    throw new KDBizException(String.valueOf(result.get("message")));
                }
            }
        }
    }
}
