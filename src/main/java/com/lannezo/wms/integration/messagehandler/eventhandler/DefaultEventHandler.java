/*
 * Handles one configured event in both directions. Outbound messages are copied to each OUT
 * endpoint of type MQ or file through an enqueue handler, with an optional dump to disk first.
 * Inbound messages, when the event direction is IN, are read several times for the task id,
 * response reason and header. The message log is updated from these values, and the message is
 * then unmarshalled with Castor into the class mapped to its root namespace. The config and
 * messageLogger fields are set together, by the one-argument constructor or by
 * setEventConfiguration. One of those must run before any other method, because the no-argument
 * constructor leaves both fields null.
 */
package com.lannezo.wms.integration.messagehandler.eventhandler;

import com.norlelor.wms.core.util.StringUtil;
import com.norlelor.wms.ext.service.util.XmlMessageParserUtil;
import com.lannezo.exception.ApplicationException;
import com.lannezo.exception.LogicException;
import com.lannezo.util.CastorUtil;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.util.XDINUtil;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointWSConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.logging.MessageLogData;
import com.lannezo.wms.integration.messagehandler.data.mapping.Header;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue.DequeueHandler;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue.DequeueHandlerFactory;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue.EnqueueHandler;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue.EnqueueHandlerFactory;
import com.lannezo.wms.integration.messagehandler.monitor.logging.MessageLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLException;

/**
 * Default implementation of the eventHandler.
 */
public class DefaultEventHandler implements EventHandler {

    //Some final constants
    protected static final String EXCEPTION_STRATEGY_THROW = "THROW";
    protected static final String EXCEPTION_STRATEGY_CONTINUE = "CONTINUE";
    /**
     * Compared by exact, case-sensitive equals against both endpoint directions and the event
     * configuration's direction.
     */
    protected static final String DIRECTION_OUT = "OUT";
    protected static final String DIRECTION_IN = "IN";

    private static final String FOCUS_DEQUEUE_HANDLER_PROPERTY = "dequeue_controller_manager";
    /**
     * Read only by enqueueDisabled; sending is enabled by any value except a missing property or
     * the exact string false.
     */
    private static final String FOCUS_ENQUEUE_HANDLER_PROPERTY = "enqueue_controller_manager";

    public static final String GET_NEXT_MESSAGE_ON_QUEUE = "GET_NEXT_MESSAGE_ON_QUEUE";
    /**
     * Shared by every instance method; EventHandlerFactory builds handlers through the
     * one-argument constructor, which fills it.
     */
    private EventConfiguration config;
    private MessageLogger messageLogger;
    private static XDINLogger logger = XDINCommonLogHandler.getLogger(DefaultEventHandler.class);

    
    /**
     * Creates a new DefaultEventHandler object.
     */
    public DefaultEventHandler() {
    }

    /**
     * Creates a new DefaultEventHandler object.
     *
     * @param config the configuration to create from.
     */
    public DefaultEventHandler(EventConfiguration config) {
        this.config = config;
        // The logger is fetched together with the configuration so that the logging methods work
        // straight after reflective construction.
        messageLogger = EndpointHandler.getLogger();
    }

    /**
     * 
     * Tries to send a message on all the enqueue endpoints.
     *
     * @param message
     *
     * @throws ApplicationException
     */
    protected void sendMessage(Message message) throws ApplicationException {
        // Returns without error and without sending when enqueue is disabled, so callers cannot
        // tell a skipped send from a successful one.
        if (enqueueDisabled()) {
            logger.info("Queue manager is not active!");
            return;
        }

        // Endpoints are tried in configuration order; an exception from one endpoint leaves the
        // ones after it unsent.
        Iterator it = config.getEndpoints().iterator();
        EndpointConfiguration endpoint;

        while (it.hasNext()) {
            endpoint = (EndpointConfiguration) it.next();
            // Endpoints whose direction is not OUT are skipped, and so are web service endpoints
            // among the OUT ones.
            if (endpoint.getDirection().equals(DefaultEventHandler.DIRECTION_OUT)) {
                if (endpoint instanceof EndpointMQConfiguration) {
                    // Sends the message to the MQ endpoint
                    EnqueueHandler integrator = EnqueueHandlerFactory.getInstance().getEnqueueHandler(endpoint);
                    // The disk copy is written before the send, so it exists even when sending
                    // fails; logToFile catches its own errors.
                    logToFile(message, "MessageFromWMS");
                    integrator.sendMessage(message);

                } else if (endpoint instanceof EndpointWSConfiguration) {
                    // Web service endpoints are not sent to
                } else if (endpoint instanceof EndpointFileConfiguration) {
                    // writes the message to a file
                    EnqueueHandler integrator = EnqueueHandlerFactory.getInstance().getEnqueueHandler(endpoint);
                    logToFile(message, "MessageFromWMS");
                    integrator.sendMessage(message);
                }
            }
        }
    }

    /**
     *
     * @return true if enqueue is not enabled on this instance
     */
    public static boolean enqueueDisabled() {
        // Examples: when the property is unset or equals false, the result is true. When it is
        // true or FALSE, the result is false and sending proceeds, because the comparison is
        // case-sensitive.
        return System.getProperty(FOCUS_ENQUEUE_HANDLER_PROPERTY) == null
                || System.getProperty(FOCUS_ENQUEUE_HANDLER_PROPERTY).equals("false");
    }

    /**
     * Processes the message
     *
     * @param message the message to process
     *
     * @throws ApplicationException
     */
    public void processMessage(Message message) throws ApplicationException {
        try {
            // The event name is set on every message, whatever the direction.
            message.setEventName(config.getEventName());

            // For any direction other than IN, processing ends after the event name is set.
            if (config.getDirection().equals(DefaultEventHandler.DIRECTION_IN)) {
                // Each extraction gets a new StringReader over the full text, because each parse
                // reads its reader to the end.
                message.setCaseId(XmlMessageParserUtil.unmarshalTaskId(new StringReader(message.
                        getMessageAsString())));

                // check if provided valid response reason code.
                message.setResponseReasonId(XmlMessageParserUtil.unmarshalResponseReasonId(new StringReader(
                        message.getMessageAsString())));
                // if not valid response reason code, try to get from AcknowledgeTask
                if (StringUtil.isBlank(message.getResponseReasonId())) {
                    // Used only when the first lookup gives a null or blank reason.
                    message.setResponseReasonId(XmlMessageParserUtil.unmarshalResponseReasonIdFromAcknowledgeTask(
                            new StringReader(
                            message.getMessageAsString())));
                }

                // retrieve header from XML and prepare message log with data
                Header header = XmlMessageParserUtil.unmarshalHeader(new StringReader(message.
                        getMessageAsString()));
                // The header branch runs after the case id and reason are set, because updateLog
                // copies both; with no header, neither the requesting user nor the log is updated.
                if (header != null) {
                    message.setRequestingUser(header.getRequestingUser());
                    updateLog(message, header);
                }

                // Reads the endpoint's namespace prefix, so config must already hold a selected
                // endpoint, as the factory's two-argument lookup sets.
                String rootNamespace = XmlMessageParserUtil.unmarshalRootNamespace(new StringReader(
                        message.getMessageAsString()), config.getEndpoint().getNamespacePrefix());

                // Retrieving the class mapped to the root namespace
                String mappingClass = (String) config.getMessageTypeMappings().get(rootNamespace);

                // An unmapped namespace is logged and rethrown as an ApplicationException by the
                // generic catch below.
                if (mappingClass == null) {
                    throw new Exception("There is no class mapped to this format: [" + rootNamespace + "]");
                }

                Class c = Class.forName(mappingClass);

                // Castor unmarshals the whole text into the mapped class with the shared class
                // descriptor resolver, and the result replaces the message object.
                Unmarshaller unm = new Unmarshaller(c);
                unm.setResolver(CastorUtil.getInstance().getClassDescriptorResolver());
                message.setMessageAsObject(unm.unmarshal(new StringReader(message.getMessageAsString())));

                // Adds the delivery sites of the message to the message log
                if (StringUtil.isNotBlank(message.getLogId())) {
                    // Runs only for messages that have a log id. Case ids are all null, one per
                    // site: sites [A, B] give case ids [null, null].
                    List<String> deliverySiteIds = XmlMessageParserUtil.unmarshalDeliverySiteIds(message);
                    String delsites[] = extractDeliverySiteIdsAsStringArray(deliverySiteIds);
                    String caseIds[] = extractCaseIdsAsStringArray(deliverySiteIds);
                    addMessageLogDetail(message, delsites, caseIds);
                }

            }

        } catch (XMLException xmle) {
            // Castor errors are logged as a plain Exception carrying their text. A failure while
            // logging is only warned about, so the caller still receives the original cause.
            try {
                messageLogger.logException(config.getEndpoint(), message, new Exception(xmle.toString()));
            } catch (Exception ex) {
                logger.warn("Failed to log an exception to message log: " + ex.toString());
            }
            throw new ApplicationException(xmle);
        } catch (Exception e) {
            try {
                // All other failures, including reflection errors from Class.forName, are logged
                // the same way and wrapped.
                messageLogger.logException(config.getEndpoint(), message, e);
            } catch (Exception ex) {
                logger.warn("Failed to log an exception to message log: " + ex.toString());
            }
            throw new ApplicationException(e);
        }
    }

    /**
     *
     * @return the eventConfiguration
     */
    public EventConfiguration getEventConfiguration() {
        return config;
    }

    /**
     *
     * @param config the eventConfiguration to set
     */
    public void setEventConfiguration(EventConfiguration config) {
        this.config = config;
        // The logger is refreshed with the configuration, so a handler built with the no-argument
        // constructor is usable after this call.
        messageLogger = EndpointHandler.getLogger();
    }

    /**
     * Receives a message from a queue.
     *
     * @return the received message
     *
     * @throws ApplicationException
     */
    public Message recieveMessage() throws ApplicationException {
        try {
            // Exactly one endpoint is expected. Two or more raise LogicException, and an empty
            // list makes get(0) throw; both cases reach the caller wrapped in
            // ApplicationException.
            if (config.getEndpoints().size() > 1) {
                throw new LogicException(
                        "There are several endpoints in configuration. What should the message be retrieved from?");
            }

            EndpointConfiguration endpointConfig = (EndpointConfiguration) config.getEndpoints().get(0);

            // The factory picks the dequeue handler for this endpoint, and its result is returned
            // unchanged.
            DequeueHandler dequeueHandler = DequeueHandlerFactory.getInstance().getDequeueHandler(
                    endpointConfig);
            return dequeueHandler.receiveMessage();

        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * 
     *
     * @return the event name
     *
     * @throws ApplicationException
     */
    public String getEventName() throws ApplicationException {
        return config.getEventName();
    }

    /**
     *
     * @param message
     * @param filePrefix
     */
    protected void logToFile(Message message, String filePrefix) {
        // Dumping is enabled only when the mq_to_file property names a directory. The file name is
        // the prefix, a minute-precision yyMMddHHmm stamp, an underscore, the message id and .xml,
        // so a repeat of the same id within one minute overwrites the earlier file.
        String mqToFile = System.getProperty("mq_to_file");
        if (mqToFile != null) {
            try {
                String name = filePrefix
                        + XDINUtil.getDateTimeAsStringWithPattern(new Date(System.currentTimeMillis()),
                        "yyMMddHHmm") + "_"
                        + message.getMessageId() + ".xml";
                File f = new File(mqToFile, name);
                FileOutputStream fos = new FileOutputStream(f);
                OutputStreamWriter ose = new OutputStreamWriter(fos, "UTF-8");
                try {
                    ose.write(message.getMessageAsString());
                    ose.flush();
                } finally {
                    ose.close();
                }
            } catch (Exception e) {
                // Any failure is logged only at debug level, so dumping never stops the send that
                // follows.
                logger.debug("Exception saving message to file", e);
            }
        }

    }

    private void updateLog(Message message, Header header) throws ApplicationException {
        try {
            // These locals shadow the static logger and the config field. They hold the same
            // configuration because getEventConfiguration returns the field.
            MessageLogger logger = EndpointHandler.getLogger();
            EventConfiguration config = getEventConfiguration();
            EndpointConfiguration endpointConfig = config.getEndpoint();
            MessageLogData logData = new MessageLogData();
            logData.setLogId(message.getLogId());
            // The message and correlation ids come from the XML header, and the other values come
            // from the message as already filled in by processMessage.
            logData.setMessageId(header.getMessageId());
            logData.setCorrelationId(header.getCorrelationId());
            logData.setCaseId(message.getCaseId());
            logData.setInstallationId(message.getInstallationId());
            logData.setEventName(config.getEventName());
            logData.setResponseReasonId(message.getResponseReasonId());
            logData.setActionTypeId(message.getActionTypeId());
            logger.updateLog(endpointConfig, logData);
        } catch (ApplicationException e) {
            // An ApplicationException is rethrown unchanged, while any other exception is wrapped;
            // the methods below follow the same pattern.
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * Adds delivery site to message log, this delivery siteId indicate where the failure occured
     * @param deliverySiteId to be added to the log
     */
    protected void addDeliverySiteToMessageLog(Message message, String deliverySiteId) throws ApplicationException {
        try {
            // Delegates to the single-site detail method with a null case id.
            addMessageLogDetail(message, deliverySiteId, null);
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    public void addMessageLogDetail(Message message, String deliverySiteId, String caseId) throws ApplicationException {
        try {
            messageLogger.addMessageLogDetail(config.getEndpoint(), message, deliverySiteId, caseId);
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    public void logMessage(Message message) throws ApplicationException {
        try {
            // Logs with the event's own direction rather than the endpoint's.
            messageLogger.log(config.getEndpoint(), config.getDirection(), message);
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    public void addMessageLogDetail(Message message, String[] deliverySiteIds, String[] caseIds) throws ApplicationException {
        try {
            messageLogger.addMessageLogDetail(config.getEndpoint(), message, deliverySiteIds, caseIds);
        } catch (Exception e) {
            // Unlike the single-site overload, this one wraps an ApplicationException in a new
            // ApplicationException.
            throw new ApplicationException(e);
        }
    }

    private String[] extractDeliverySiteIdsAsStringArray(List<String> data) {
        // Copies the list in order into an array of the same length; an empty list gives an empty
        // array.
        String[] deliverySites = new String[data.size()];
        int i = 0;
        for (String deliverySiteId : data) {
            deliverySites[i] = deliverySiteId;
            i++;
        }
        return deliverySites;
    }

    private String[] extractCaseIdsAsStringArray(List<String> data) {
        // Only the list's size is used, giving an array of nulls the same length as the delivery
        // site list.
        String[] caseIds = new String[data.size()];
        int i = 0;
        for (String caseId : data) {
            caseIds[i] = null;
            i++;
        }
        return caseIds;
    }
}
