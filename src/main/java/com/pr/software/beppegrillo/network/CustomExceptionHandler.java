/*
 * Writes each uncaught exception to a report file named by the current time in milliseconds, then
 * passes the exception to the handler that was the default when this object was built.
 * uploadCrashReports later walks the report folder and reads a few lines of each regular file into
 * a buffer. It deletes each of those files whether the read succeeded or not.
 */
package com.pr.software.beppegrillo.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private File mFolder;
    private int mPackageVersion = 0;

    public CustomExceptionHandler(File folder, int packageVersion) {
    	mFolder = folder;
    	mPackageVersion = packageVersion;
        // The previous default is kept here, and uncaughtException forwards to it after the report
        // is written.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Two crashes in the same millisecond map to the same file name, and the second one
        // overwrites the first.
        File reportFile = new File(mFolder, String.valueOf(System.currentTimeMillis()));

        try {
            PrintStream ps = new PrintStream(reportFile);
            ps.println(ex.getClass().getName());
            ex.printStackTrace(ps);
            ps.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // crash report written to file, hand over to the default handler
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    public void uploadCrashReports() {
    	String[] filenames = mFolder.list();
    	if(filenames != null){
	    	for(int i=0; i<filenames.length; i++)
	    	{
	    		File report = new File(mFolder, filenames[i]);
	
	    		if (!report.isFile())
	    		{
	    			continue;
	    		}
	
	    		// OPEN STREAM
	    		try
	    		{
	    			BufferedReader reader = new BufferedReader(new FileReader(report));
	    			// This first line holds the exception class name written by uncaughtException,
	    			// and the loop overwrites it without storing it.
	    			String s = reader.readLine();
	    			
	    			StringBuffer buffer = new StringBuffer();
	    			int count = 0;
	    			
	    			// count is tested after readLine, so a third line is read but not kept before
	    			// the loop stops.
	    			while ((s = reader.readLine()) != null && count < 2)
	    			{
	    				buffer.append(s).append('\n');
	    				++count;
	    			}
	
	    			reader.close();            
	    		}
	    		catch (FileNotFoundException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		catch (IOException e)
	    		{
	    			e.printStackTrace();
	    		}
	
	
	    		// REMOVE THE FILE
	    		report.delete();
	    	}
    	}
    }
}
