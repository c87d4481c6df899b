/*
 * Runs a Callable and logs its name, elapsed milliseconds and the callable's class name, then
 * returns its result.
 */
package com.elsatia.desk.ui.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimedLoggerRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimedLoggerRunner.class);

    public static <T> T executeMethod(String methodName, Callable<T> method) {
        try {
            var callableClass = method.getClass().getName();
            var stopwatch = StopWatch.createStarted();

            T result = method.call();

            LOGGER.info("RUN {} TOOK {} ms {}", methodName, stopwatch.getTime(TimeUnit.MILLISECONDS), callableClass);

            return result;
        } catch (Exception e) {
            // Any exception from the call is wrapped in a RuntimeException, and no timing is
            // logged in that case.
            throw new RuntimeException(e);
        }
    }

}
