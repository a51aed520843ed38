/*
 * Stand-in for the host platform's file service: paths are kept under a local folder, the system
 * property hric.file.root (default: hric-files in the temp folder), one subfolder per service.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final String kind;

    FileService(String kind) {
        this.kind = kind;
    }

    public Path resolve(String path) {
        String root = System.getProperty("hric.file.root", Paths.get(System.getProperty("java.io.tmpdir"), "hric-files").toString());
        return Paths.get(root, kind).resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    public boolean exists(String path) {
        return Files.exists(resolve(path));
    }

    public String upload(FileItem item) {
        try {
            Path target = resolve(item.getPath());
            if (Files.exists(target) && !item.isCreateNewFileWhenExists()) {
                throw new IllegalStateException("file exists: " + item.getPath());
            }
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getFileSize(String path) {
        try {
            return Files.size(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
