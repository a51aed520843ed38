/* Stand-in for the host platform's attachment service: the size of a stored attachment file. */
package kd.bos.servicehelper;

import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {

    public static int getFileSizeByPath(String path) throws Exception {
        return (int) FileServiceFactory.getAttachmentFileService().getFileSize(path);
    }
}
