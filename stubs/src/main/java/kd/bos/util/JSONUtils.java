/* Stand-in for the host platform's JSON helper, done by fastjson. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> T cast(String text, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(text, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
