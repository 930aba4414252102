/*
 * One entry of the sound file list; every field is a string, size and checksum included.
 */
package info.zenberex.fwe.anotherprince;

/*
 *  サウンドファイルリストの1件
 */
public class FileEntry {
    public String fileName;
    public String url;
    public String size;
    public String checksum;
}
