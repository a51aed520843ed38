/*
 * Resolves a service object from the simple name of its interface by scanning class files on the
 * classpath. On first lookup, initServiceMap scans three fixed interface packages and their .impl
 * subpackages. It records each impl class against each interface it directly implements from the
 * matching package. Scanning covers only the top level of a package, from plain directories or jar
 * files, and getService then reads that map and asks TypesContainer for an instance of the found
 * class name.
 */
package kd.hrmp.hric.bussiness.common;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.PredicateContainer;
import kd.hrmp.hric.common.constants.AppConstants;

public class ServiceFactory {

    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);
    /**
     * Maps an interface simple name to its implementing class name; it is filled once under the
     * lock and only read afterwards. Simple names from different packages share one key space, so
     * a later match overwrites an earlier one.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();
    /**
     * volatile so that a thread which sees true also sees the filled SERVICE_MAP.
     */
    private static volatile boolean inited = false;
    private static final String CLASS_SUFFIX = ".class";
    /**
     * Each key is an interface package; an empty value means its implementations live in the key
     * plus .impl.
     */
    private static final Map<String, String> SCAN_PACKAGE_MAP =
            ImmutableMap.of("kd.hrmp.hric.bussiness.domain.init", "",
                            "kd.hrmp.hric.bussiness.domain.entityservice.ext", "",
                            "kd.hrmp.hric.bussiness.domain.entityservice.init", "");

    private static void initServiceMap() {
        // Double-checked locking: the outer test skips the lock once inited, and the inner one
        // stops a second thread from scanning again. inited becomes true even if a package scan
        // failed, so failed packages are not retried.
        if (!inited) {
            synchronized (ServiceFactory.class) {
                if (!inited) {
                    SCAN_PACKAGE_MAP.entrySet().forEach(entry ->
                            initServiceInfo(entry.getKey(), getImplPackage(entry))
                    );
                    inited = true;
                    LOG.info("ServiceFactory inited, {} service inited", SERVICE_MAP.size());
                }
            }
        }
    }

    /**
     * For example, kd.hrmp.hric.bussiness.domain.init with an empty value gives
     * kd.hrmp.hric.bussiness.domain.init.impl.
     */
    private static String getImplPackage(Map.Entry<String, String> entry) {
        String interfacePackage = entry.getKey();
        String implPackage = entry.getValue();
        if (HRStringUtils.isNotEmpty(implPackage)) {
            return implPackage;
        }
        return String.format(Locale.ROOT, "%s.impl", interfacePackage);
    }

    private static void initServiceInfo(String interfacePackageName, String implPackageName) {
        try {
            Map<String, Class> interfaceMap = findPackageContainsClassNameList(interfacePackageName);
            Map<String, Class> classMap = findPackageContainsClassNameList(implPackageName);

            LOG.info("find {} interface and {} impl in package summary {}", interfaceMap.size(),
                    classMap.size(), getPackageSummary(interfacePackageName));
            // Only interfaces declared directly on the impl class are checked, not ones inherited
            // through superclasses or superinterfaces.
            for (Map.Entry<String, Class> entry : classMap.entrySet()) {
                for (Class interfaceClass : entry.getValue().getInterfaces()) {
                    if (interfaceMap.containsKey(interfaceClass.getName())) {
                        SERVICE_MAP.put(interfaceClass.getSimpleName(), entry.getValue().getName());
                    }
                }
            }
        } catch (Exception ex) {
            // Scan errors are logged and swallowed; services from that package stay unregistered,
            // and getService later reports them as not found.
            LOG.error(ex);
        }
    }

    /**
     * Abbreviates a package for the log by the first letter of each segment, e.g.
     * kd.hrmp.hric.bussiness.domain.init gives k.h.h.b.d.i.
     */
    private static String getPackageSummary(String interfacePackageName) {
        List<String> summaryList = Splitter.on(".").splitToList(interfacePackageName).stream()
                .filter(HRStringUtils::isNotEmpty)
                .map(it -> it.substring(0, 1))
                .collect(Collectors.toList());
        return Joiner.on(".").join(summaryList);
    }

    /**
     * Returns full class name to Class for the top-level classes of a package, gathered from every
     * classpath location the class loader reports for it.
     */
    private static Map<String, Class> findPackageContainsClassNameList(String packageName) throws IOException {

        String packagePath = packageName.replace('.', '/');
        Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources(packagePath);
        List<String> classList = Lists.newArrayList();
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (url != null) {
                String protocol = url.getProtocol();
                if ("file".equals(protocol)) {
                    // Directory URLs are decoded as UTF-8 so that escaped characters such as
                    // spaces resolve to a real path.
                    classList.addAll(scanDir(URLDecoder.decode(url.getPath(), "UTF-8")));
                } else if ("jar".equals(protocol)) {
                    classList.addAll(scanJar(url, packagePath));
                } else {
                    LOG.warn("the protocol {} is not support", protocol);
                }
            }
        }
        // Keys are package plus simple name; a class that fails to load is logged and left out,
        // and when the same class is found in several locations the first entry is kept.
        return classList.stream()
                .map(className -> {
                            try {
                                return Class.forName(packageName + "." +className);
                            } catch (ClassNotFoundException e) {
                                LOG.error(e);
                                return null;
                            }
                        })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Class::getName, clazz -> clazz, (o1,o2)->o1));
    }

    /**
     * Connections that are not a JarURLConnection yield an empty list.
     */
    private static List<String> scanJar(URL url, String basePackage) throws IOException {
        List<String> classNameList = Lists.newArrayList();
        URLConnection urlConn = url.openConnection();
        if (urlConn instanceof JarURLConnection) {
            JarURLConnection jarUrlConn = (JarURLConnection) urlConn;
            classNameList.addAll(parseFileInJar(basePackage, jarUrlConn));
        }
        return classNameList;
    }

    private static List<String> parseFileInJar(String basePackage, JarURLConnection jarUrlConn) throws IOException {
        List<String> simpleClassNameList = Lists.newArrayListWithCapacity(AppConstants.INT_TEN);
        // The whole jar is walked, and each entry is kept or dropped by judgeClassName.
        try (JarFile jarFile = jarUrlConn.getJarFile()) {
            jarFile.stream().forEach(jarEntry -> {
                String className = jarEntry.getName();
                //只查找首层
                String judgeSimpleClassName = judgeClassName(className, basePackage);
                if (HRStringUtils.isNotEmpty(judgeSimpleClassName)) {
                    simpleClassNameList.add(judgeSimpleClassName);
                }
            });
        }
        return simpleClassNameList;
    }

    /**
     * Takes a jar entry name with slashes and basePackage as a slash path. For example, with
     * basePackage kd/x/impl, kd/x/impl/FooImpl.class gives FooImpl, while kd/x/impl/sub/Bar.class
     * rebuilds to kd/x/impl/Bar.class, differs from the entry and gives null.
     */
    private static String judgeClassName(String className, String basePackage) {
        PredicateContainer<String> predicateContainer =  PredicateContainer.getInstance();
        predicateContainer.append(it -> it.endsWith(CLASS_SUFFIX));
        predicateContainer.append(it -> it.startsWith(basePackage));
        if (predicateContainer.allMatch(className)) {
            String simpleClassName = getSimpleClassName(className);
            if (className.equals(basePackage + "/" + simpleClassName + CLASS_SUFFIX)) {
                return simpleClassName;
            }
        }
        return null;
    }

    /**
     * Drops .class, turns slashes into dots and keeps the text after the last dot, e.g.
     * a/b/Foo.class gives Foo.
     */
    private static String getSimpleClassName(String className) {
        String simpleClassName = className.substring(0, className.length() - CLASS_SUFFIX.length())
                .replace('/', '.');
        if (simpleClassName.contains(".")) {
            simpleClassName = simpleClassName.substring(simpleClassName.lastIndexOf(".") + 1);
        }
        return simpleClassName;
    }

    /**
     * Lists only the directory's own files, not subfolders; each name holding .class is cut at its
     * last dot.
     */
    private static List<String> scanDir(String dirPath) {
        List<String> classNames = Lists.newArrayList();
        File dir = new File(dirPath);
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                String fileName = file.getName();
                if (fileName.lastIndexOf(CLASS_SUFFIX) > -1) {
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));
                    classNames.add(fileName);
                }
            }
        }
        return classNames;
    }

    public static <T> T getService(Class<T> clazz) {
        // Lookup is by simple name, so the class passed must share its simple name with a
        // registered interface.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // Triggers the one-time scan on first use.
        initServiceMap();
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name throws a RuntimeException with a localized not-found message.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0",
                            "hrmp-hric-common"),
                    serviceName));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
