package dz.geocontact.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilesConstants {

  private static final List<String> DOC = Arrays.asList("doc", "docx", "odt", "rtf", "txt");
  private static final List<String> XLS = Arrays.asList("xls", "xlsx", "ods", "csv");
  private static final List<String> PPT = Arrays.asList("ppt", "pptx", "odp");
  private static final List<String> ZIP = Arrays.asList("zip", "rar", "7z", "gz", "tar");

  /**
   * The lower-case text after the last dot of the file name, or "" when there is none.
   */
  private static String getExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
  }

  /**
   * The MIME type known for the file's extension, or the wildcard type when it is unknown, so
   * that any viewer can still be offered.
   */
  public static String getMIMEType(File file) {
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file));
    return type == null ? "*/*" : type;
  }

  /**
   * The name of the drawable that shows the kind of the file; "icon_file" for any other kind.
   */
  public static String getFileIcon(File file) {
    String ext = getExtension(file);
    String type = getMIMEType(file);
    if (type.startsWith("image/")) return "icon_image";
    if (type.startsWith("audio/")) return "icon_audio";
    if (type.startsWith("video/")) return "icon_video";
    if (ext.equals("pdf")) return "icon_pdf";
    if (DOC.contains(ext)) return "icon_doc";
    if (XLS.contains(ext)) return "icon_xls";
    if (PPT.contains(ext)) return "icon_ppt";
    if (ZIP.contains(ext)) return "icon_zip";
    return "icon_file";
  }
}
