package kd.hrmp.hric.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.hrmp.hric.common.constants.AppConstants;

/**
 * 附件初始化工具
 */
public class AttachmentUtils {

    /**
     * Stopped once a value is cached under the run's annex init type.
     */
    public static boolean handleStop(Map<String, Object> paramMap) {
        Object annexInitType = paramMap == null ? null : paramMap.get("annexinittype");
        return annexInitType != null && HricCacheUtils.get(annexInitType.toString(), Object.class) != null;
    }

    /**
     * count as a percentage of the "count" parameter, at most 100; a total of 0 gives 100.
     */
    public static int getProgressValue(Map<String, Object> paramMap, int count) {
        int total = ConvertUtils.toInteger(paramMap.get("count")) == null ? 0 : ConvertUtils.toInteger(paramMap.get("count"));
        if (total <= 0) {
            return 100;
        }
        return Math.min(100, count * 100 / total);
    }

    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return it -> seen.add(Objects.toString(keyExtractor.apply(it)));
    }

    /**
     * Pairs stored zip files with records. A file named key.ext or key_label.ext, e.g.
     * /t/a/init/E001_张三.jpg, belongs to the record of that key; the path is kept when the label
     * is absent or equals the record's label in keyLabelMap, and "false" marks a wrong label.
     * Files of unknown keys are left out.
     */
    public static Map<String, String> parseUrl(List<String> zipPathList, String entityNumber, Map<String, ?> keyLabelMap) {
        Map<String, String> result = new HashMap<>(AppConstants.MAP_SIZE);
        for (String path : zipPathList) {
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            int split = baseName.indexOf('_');
            String key = split < 0 ? baseName : baseName.substring(0, split);
            if (!keyLabelMap.containsKey(key)) {
                continue;
            }
            boolean labelMatch = split < 0 || Objects.equals(baseName.substring(split + 1), ConvertUtils.toString(keyLabelMap.get(key)));
            result.put(key, labelMatch ? path : "false");
        }
        return result;
    }
}
