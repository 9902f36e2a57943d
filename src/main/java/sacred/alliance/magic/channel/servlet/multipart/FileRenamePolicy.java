/*
 * Strategy that takes a File and returns the File to use in its place.
 */
package sacred.alliance.magic.channel.servlet.multipart;

import java.io.File;

public interface FileRenamePolicy{
  public File rename(File f);
}
