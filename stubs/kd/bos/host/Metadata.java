/*
 * Part of the stand-in host: reads the plainest form of a form's or entity's metadata, the file
 * metadata/<name>.json on the class path ("fields", "entries", "controls"); an empty object when
 * the project ships none. Keys keep the order they are declared in.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class Metadata {

    public static JSONObject of(String name) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + name + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + name, e);
        }
    }
}
