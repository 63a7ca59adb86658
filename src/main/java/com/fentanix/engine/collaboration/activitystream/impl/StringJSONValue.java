/*
 * Holds a string, a UTC timestamp or an int as text and writes it to a stream as a quoted JSON
 * string in UTF-8. render escapes backslashes and double quotes through jsonEscape, while
 * renderNoESC writes the text raw between the quotes.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class StringJSONValue implements JSONValue {

    private String s;
    private static final String RFC822_DATE_PATTERN_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    public StringJSONValue(String s) {
       this.s = s;
    }

    public StringJSONValue(Calendar cal) {
        // Calendar and Date values are formatted as yyyy-MM-dd'T'HH:mm:ss'Z' in UTC, whatever zone
        // the Calendar itself carries.
        this.s = getFormatter().format(cal.getTime());
    }

    public StringJSONValue(Date date) {
        this.s = getFormatter().format(date);
    }

    public StringJSONValue(int value) {
       
       // The number is still rendered inside quotes, so 42 is written as the JSON string "42", not
       // as a number.
       this.s = Integer.toString(value);
    }    
    
    @Override
    public void render(OutputStream outputStream) throws IOException {
       outputStream.write("\"".getBytes("UTF-8"));
       // A null value renders as two quotes (an empty JSON string), not as JSON null.
       if(this.s != null) {
          outputStream.write(StringUtil.jsonEscape(this.s).getBytes("UTF-8"));
       }
       outputStream.write("\"".getBytes("UTF-8"));
    }
    
    // Renders the string without JSON escaping
    public void renderNoESC(OutputStream outputStream) throws IOException {
       outputStream.write("\"".getBytes("UTF-8"));
       if(this.s != null) {
          outputStream.write(this.s.getBytes("UTF-8"));
       }
       outputStream.write("\"".getBytes("UTF-8"));
    }    
    
    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * callers.
     */
    private DateFormat getFormatter() {
        DateFormat formatter = StringUtil.getISO8601FormatterUTC( true );
        formatter.setTimeZone(TimeZone.getTimeZone( "UTC" ));
        return formatter;
    }
    
    // Accessor for the raw string value
    public String get() {
        return s;
    }
}
