/*
 * Writes a message's text as UTF-8 to one fixed file and replaces any earlier content. Afterwards,
 * when the endpoint configuration enables logging, the message is logged as outbound through the
 * EndpointHandler logger.
 */
package com.lannezo.wms.integration.messagehandler.eventhandler;

import com.lannezo.exception.ApplicationException;
import com.lannezo.exception.ExceptionParser;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class FileHandler extends EndpointHandler {

    /**
     * Set once in the constructor, so each write overwrites the same file and only the last
     * message remains.
     */
    File f = null;
    private EndpointConfiguration config;

    public FileHandler(String fileName, EndpointConfiguration config) {
        f = new File(fileName);
        this.config = config;
    }

    public void write(Message message) throws ApplicationException {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            OutputStreamWriter ose = new OutputStreamWriter(fos, "UTF-8");
            try {
                ose.write(message.getMessageAsString());
                ose.flush();
            } finally {
                ose.close();
            }
            // Logging happens after the file is closed, so a logging error reaches the caller even
            // though the file was written.
            if (config.doLog()) {
                try {
                    getLogger().log(config, "OUT", message);
                } catch (Exception ejbe) {
                    throw ExceptionParser.parse(ejbe);
                }
            }
        } catch (Exception e) {
            XDINCommonLogHandler.debug(this.getClass().getName(), "write", "Det gick inte att skriva till fil.", e);
            // Every failure, including one raised by logging, is logged at debug level and
            // converted by ExceptionParser before being thrown.
            throw ExceptionParser.parse(e);
        }
    }
}
