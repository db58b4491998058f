/*
 * Static wrappers over the single java.util.logging logger named "mirevel"; both error variants
 * build the message with String.format, so the format must match its arguments.
 */
package mirevel.engine.context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志, 基于java.util.logging.
 */
public class Log {

    private static final Logger LOGGER = Logger.getLogger( "mirevel" );

    public static void info( String message ) {
        LOGGER.info( message );
    }

    public static void error( String format, Object ... args ) {
        LOGGER.severe( String.format( format, args ) );
    }

    public static void error( Throwable throwable, String format, Object ... args ) {
        LOGGER.log( Level.SEVERE, String.format( format, args ), throwable );
    }

    /**
     * Logs, at the lowest level, what the caller chose to ignore.
     */
    public static void ignore( Throwable throwable ) {
        // The default java.util.logging threshold is INFO, so these records are not shown unless
        // the level is lowered.
        LOGGER.log( Level.FINEST, "ignored", throwable );
    }

}
