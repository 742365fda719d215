/*
 * Maps a numeric type code to a lowercase file extension without a leading dot. The codes fall in
 * separate groups: 1–5, 21–31, 41–42, 61–70, 81–83 and 101–103. Any other code, including gaps
 * such as 6 or 32, yields the empty string.
 */
package com.zalvobex.launcher.service;

public class FileExtensions {
    public static String getFileExtension(int nMIMEType) {
        // Stays empty when no case matches, so callers should test for "" before appending a dot;
        // for example, code 20 returns "".
        String extension = "";
        switch (nMIMEType) {
            case 1:
                extension = "png";
                break;
            case 2:
                extension = "jpg";
                break;
            case 3:
                extension = "bmp";
                break;
            case 4:
                extension = "mp3";
                break;
            case 5:
                extension = "wav";
                break;
            // Codes 21–31 give document and web-page extensions; 29–31 are the newer "x" forms of
            // 21–23.
            case 21:
                extension = "doc";
                break;
            case 22:
                extension = "xls";
                break;
            case 23:
                extension = "ppt";
                break;
            case 24:
                extension = "pdf";
                break;
            case 25:
                extension = "txt";
                break;
            case 26:
                extension = "htm";
                break;
            case 27:
                extension = "html";
                break;
            case 28:
                extension = "wps";
                break;
            case 29:
                extension = "docx";
                break;
            case 30:
                extension = "xlsx";
                break;
            case 31:
                extension = "pptx";
                break;
            // 41 and 42 are extra image extensions, separate from the 1–3 group.
            case 41:
                extension = "gif";
                break;
            case 42:
                extension = "jpeg";
                break;
            // 61–70 is one contiguous block, so any value from 61 to 70 returns a non-empty
            // extension.
            case 61:
                extension = "mp4";
                break;
            case 62:
                extension = "wmv";
                break;
            case 63:
                extension = "flv";
                break;
            case 64:
                extension = "mkv";
                break;
            case 65:
                extension = "rmvb";
                break;
            case 66:
                extension = "asf";
                break;
            case 67:
                extension = "avi";
                break;
            case 68:
                extension = "mpg";
                break;
            case 69:
                extension = "swf";
                break;
            case 70:
                extension = "dat";
                break;
            // 81–83 are audio formats, separate from the 4–5 audio codes.
            case 81:
                extension = "wma";
                break;
            case 82:
                extension = "mid";
                break;
            case 83:
                extension = "amr";
                break;
            // 101–103 are archive and package extensions, the highest codes mapped.
            case 101:
                extension = "zip";
                break;
            case 102:
                extension = "rar";
                break;
            case 103:
                extension = "apk";
                break;
        }
        return extension;
    }
}
