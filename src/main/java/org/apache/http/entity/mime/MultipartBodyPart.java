/*
 * Describes one multipart part by its name, header and content body, and accepts extra named
 * fields.
 */
package org.apache.http.entity.mime;

import org.apache.http.entity.mime.content.ContentBody;

public interface MultipartBodyPart {
    
    String getName();

    Header getHeader();

    ContentBody getBody();

    void addField(String name, String value);

}
