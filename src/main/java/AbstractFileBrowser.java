/*
 * Base for file browsers that keep a current path, starting at the root, and hold file and folder
 * icons for subclasses. Listing folders and files and reading and writing bytes are left to
 * subclasses, and any of them may throw. Here the path changes only through setCurrentPath, which
 * falls back to the root when the input is unusable.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class AbstractFileBrowser {
   protected Image fileIcon;
   protected Image folderIcon;
   protected String currentPath;
   protected char separator = '\\';
   protected String rootPath;
   protected String parentName = "..";

   public AbstractFileBrowser(Image fileIcon, Image folderIcon, String rootPath) {
      this.fileIcon = fileIcon;
      this.folderIcon = folderIcon;
      this.rootPath = rootPath;
      this.currentPath = this.rootPath;
   }

   public abstract List listFolders(String path) throws Exception;

   public String getCurrentPath() {
      return this.currentPath;
   }

   public abstract List listFiles(String path) throws Exception;

   public abstract int readBytes(byte[] buffer, int offset, String path) throws Exception;

   public abstract void writeBytes(byte[] data, int offset, int length, String path) throws Exception;

   public void setCurrentPath(String p) {
      // only accept paths with something before a ':' (58); otherwise fall back to the root
      if (p != null && p.indexOf(58) >= 1) {
         this.currentPath = p;
      } else {
         // Reached for null, for a path with no colon, and for a colon at index 0.
         this.currentPath = this.rootPath;
      }

   }
}
