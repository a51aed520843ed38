/* Stand-in for the host platform's file service factory: image and attachment files, see FileService. */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService IMAGE = new FileService("image");
    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getImageFileService() {
        return IMAGE;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
