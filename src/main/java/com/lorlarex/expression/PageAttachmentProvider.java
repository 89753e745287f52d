/*
 * Returns one attachment's data, chosen by page id, file name and version.
 */
package com.lorlarex.expression;

public interface PageAttachmentProvider {
  
  String getAttachmentData(String pageId, String fileName, String version) throws Exception;
}
