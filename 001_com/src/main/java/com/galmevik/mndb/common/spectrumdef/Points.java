/*
 * Base for point containers that serialises the concrete subclass to JSON with Jackson; a
 * serialisation failure is logged on the shared root logger and returns an empty string instead of
 * throwing.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Points implements PointsInterface {

    protected static Logger logger = LogManager.getRootLogger();

    @Override
    public String toJSONString() {
        String result = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            result = objectMapper.writeValueAsString(this);
        }
        catch (JsonProcessingException ex) {
            logger.error(ex);
        }
        return result;
    }
}
