/*
 * Response parser whose validity is just the server's auth flag.
 */
package com.evrivo.sync;

public class AuthParser extends HttpResponseParser {

    AuthParser(SyncResponseParserFactory factory){
        super(factory);
    }

    @Override
    public boolean isValid() {
        return isAuth();
    }

}
