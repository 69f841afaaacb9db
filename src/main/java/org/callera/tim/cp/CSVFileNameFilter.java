/*
 * Accepts any file name ending in "csv"; neither the dot nor the letter case is checked.
 */
package org.callera.tim.cp;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File filter for CSV files
 */
public class CSVFileNameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith("csv");
    }
}
