/*
 * Stand-in for the integration platform's flow and script-API calls: the file for a person or
 * contract number is the file of that base name in the folder hric.isc.dir/<scheme number>.
 */
package kd.hr.hbp.business.servicehelper.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class IscStandInService {

    public Map<String, Object> execute(String scheme, List<String> numbers) {
        Map<String, Object> output = new HashMap<>();
        output.put("returnMap", readFile(scheme, numbers.get(0)));
        return Collections.singletonMap("output", output);
    }

    public List<Object> invokeScriptApi2(String scheme, Map<String, String> params, Object context) {
        String key = params.containsKey("number") ? params.get("number") : params.get("contractnumber");
        return Collections.singletonList(readFile(scheme, key));
    }

    private Map<String, Object> readFile(String scheme, String key) {
        Map<String, Object> result = new HashMap<>();
        Path dir = Paths.get(System.getProperty("hric.isc.dir", "isc"), scheme);
        try (Stream<Path> files = Files.exists(dir) ? Files.list(dir) : Stream.empty()) {
            Path file = files.filter(f -> f.getFileName().toString().replaceFirst("\\.[^.]*$", "").equals(key))
                    .findFirst().orElse(null);
            result.put("filename", file == null ? "" : file.getFileName().toString());
            result.put("data", file == null ? new byte[0] : Files.readAllBytes(file));
            result.put("filesize", file == null ? 0 : Files.size(file));
            result.put("status", file == null ? "E" : "S");
            result.put("errormsg", file == null ? "no file for " + key : "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }
}
