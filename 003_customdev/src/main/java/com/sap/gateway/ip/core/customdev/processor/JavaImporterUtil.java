package com.sap.gateway.ip.core.customdev.processor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JavaImporterUtil {

  private JavaImporterUtil() {}

  /**
   * transform script stream by enclosing search target with JavaImporter
   * 
   * @param targetStream script stream
   * @return prefixed stream
   * 
   * @throws IOException exception thrown while fully reading script target in memory (and then rewriting it)
   */
  public static InputStream withJavaImporter( InputStream targetStream ) throws IOException {
    // The line separator before the closing brace keeps a trailing line comment in the script from
    // hiding the brace. Example: "print(1)" becomes "with(new JavaImporter()) {print(1)" plus a
    // newline and "}".
    String jsContent = "with(new JavaImporter()) {" + 
                       readString(targetStream) +
                       System.lineSeparator() +
                       "}";
    
    return new ByteArrayInputStream(jsContent.getBytes(StandardCharsets.UTF_8));
  }
  
  /** 
   * get string from inputstream
   * 
   * @param inputStream script stream
   * @return string from script stream
   * @throws IOException 
   */
  private static String readString(InputStream inputStream) throws IOException {
    // The input stream is read to its end but not closed here.
    try(ByteArrayOutputStream bao = new ByteArrayOutputStream()) {//try-with-resources will auto close ByteArrayOutputStream

        byte[] buf = new byte[1024];
        //read the stream to byte-array
        for(int n; 0 < (n = inputStream.read(buf));)
          bao.write(buf, 0, n);
        
        bao.flush();
        
        // Decoded only after all bytes are read, so multi-byte UTF-8 characters split across
        // buffer reads stay intact.
        return new String(bao.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
