package org.fenrinix.techolite;

import java.io.File;
import java.io.FileFilter;

public class DBFilter implements FileFilter {
 
    @Override
    public boolean accept(File file) {

        // Keeps readable directories and readable .bak files, any letter case.
        return (file.isFile() && !file.getName().toLowerCase().endsWith(".bak")) ? false : file.canRead();
    }
}
