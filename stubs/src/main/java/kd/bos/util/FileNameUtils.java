/* Stand-in for the host platform's stored-file naming: /tenant/account/folder/name. */
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String folder, String fileName) {
        return String.join("/", "", tenantId, accountId, folder, fileName);
    }
}
