/*
 * Accepts readable directories and readable files ending in .txt in any case, such as NOTES.TXT.
 */
package org.fenrinix.techolite;

import java.io.File;
import java.io.FileFilter;

public class TXTFilter implements FileFilter {
 
    @Override
    public boolean accept(File file) {

        return (file.isFile() && !file.getName().toLowerCase().endsWith(".txt")) ? false : file.canRead();
    }
}
