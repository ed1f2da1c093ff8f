package com.sap.it.commons.tools;

import com.sap.it.commons.lang.Checks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utilities for the framework classes associated with Java threading.
 */
public class ThreadTools {
    /**
     * Prevents class instantiation.
     */
    private ThreadTools() {
        // no functionality, prevent instantiation
    }

    /**
     * This method suppresses the possible {@link InterruptedException} thrown by
     * {@code sleep}. If the {@code InterruptedException} in fact occurs then the
     * interrupt flag of the current thread is set again and no exception is thrown.
     * 
     * @param millis The value for the {@link Thread#sleep(long)} method
     * @return {@code null} on success; the {@link InterruptedException} if such was
     *         thrown but consumed.
     * 
     * @see Thread#sleep(long)
     * @see Thread#interrupt()
     */
    public static InterruptedException sleepSuppressException(long millis){
        try {
            // A negative millis value makes Thread.sleep throw IllegalArgumentException, which is
            // not caught here.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // the interrupt flag is cleared when the exception is thrown; restore it
            Thread.currentThread().interrupt();
            
            return e;
        }
        
        return null;
    }

     /**
      * This method consumes the possible {@link InterruptedException} thrown by {@code sleep}
      * and does not restore the {@link Thread#interrupt} flag.
      * 
      * @param millis The value for the {@link Thread#sleep(long)} method
      * @return {@code null} on success; the {@link InterruptedException} if such was thrown but consumed.
      * 
      * @see Thread#sleep(long)
      * @see Thread#isInterrupted()
      */
     public static InterruptedException sleepConsumeException(long millis) {
         try {
             Thread.sleep(millis);
         }
         catch (InterruptedException e) {
             // The interrupt flag stays cleared, so later isInterrupted checks by this thread see
             // false.
             return e;
         }
         
         return null;
     }

     /**
      * Singleton of a thread factory that creates a thread marked as deamon (i.e. {@code thread.setDaemon(true)}.
      */
     private static final ThreadFactory DEAMON_THREAD_FACTORY = new ThreadFactory() {
         public Thread newThread(Runnable r) {
             Thread thread = new Thread(r);
             // Daemon threads do not keep the JVM running once all non-daemon threads end.
             thread.setDaemon(true);
             return thread;
         }
     };
     
     /**
      * Return the singleton of the daemon thread factory.
      * 
      * @return instance of {@link #DEAMON_THREAD_FACTORY}; never {@code null}
      * @see #DEAMON_THREAD_FACTORY
      */
     public static ThreadFactory getDeamonThreadFactory() {
         return DEAMON_THREAD_FACTORY;
     }
     
     /**
      * Creates a thread factory that gives thread names with a counter. The name is
      * {@code prefix}, a dash and a counter starting at 1.
      * 
      * @param prefix The prefix to be used for the generated thread names.
      * @return A thread factory that creates named and deamon threads.
      * @see ThreadFactory
      * @see ThreadFactory#newThread(Runnable)
      */
    public static ThreadFactory createNamedDeamonThreadFactory(final String prefix) {
        // The prefix is checked once, here, instead of on each newThread call.
        Checks.nonNull(prefix, "prefix must not be null");
        
        return new ThreadFactory() {
            // Each factory has its own counter, starting at 1. It is atomic so concurrent
            // newThread calls get distinct names. Example: prefix "worker" gives "worker-1", then
            // "worker-2".
            private final AtomicInteger counter = new AtomicInteger(1);
            public Thread newThread(Runnable r) {
                String name = prefix + "-" + counter.getAndIncrement();
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }


   /**
    * Try to shut down the given executor service normally before attempting a shutdown by interrupt.
    * 
    *  @param executorService The executor service for which shutdown is initiated
    *  @param unit The unit for shutting down
    *  @param initialWait time to wait for the executor service to terminate normally, i.e. when
    *  all pending tasks are executed.
    *  @param finalWait time to wait after interrupting the running tasks.
    *  @return {@code true} if the executor service was shut down successfully during the initial wait time or after having
    *  shut down the executor service by interrupting the workers.
    *  @see ExecutorService#shutdown()
    *  @see ExecutorService#awaitTermination(long, TimeUnit)
    *  @see ExecutorService#shutdownNow()
    *  @see Thread#interrupt()
    *  @see Thread#isInterrupted()
    */
    public static boolean shutdownAndAwaitTermination(ExecutorService executorService, final TimeUnit unit, final long initialWait, final long finalWait) {
     
        // Must come first: awaitTermination only returns true after shutdown has been requested.
        // Existing tasks keep running.
        executorService.shutdown();    // Disable new tasks from being submitted.
        
        // Wait a while for existing tasks to terminate.
        try {
            // The total wait can reach initialWait plus finalWait. false means tasks were still
            // running after the interrupt or the wait itself was interrupted.
            if (executorService.awaitTermination(initialWait, unit)) {
                // all tasks have completed
                return true;
            }
            
            // all the tasks did not finish; they are interrupted.
            executorService.shutdownNow();
    
            // if awaits here true, that means that all interrupted tasks returns.
            if (executorService.awaitTermination(finalWait, unit)) {
                return true;
            }
        } catch (InterruptedException ie) {
            // This happens on interrupting the thread when waiting for the thread to shut down normally.
            executorService.shutdownNow(); // Re-cancel when current thread also interrupted
            // Tasks are cancelled and the caller's interrupt flag is set again. The method then
            // returns false without waiting further.
            Thread.currentThread().interrupt(); // Preserve interrupt status 
        }
        
        // normal or erroneous shutdown are through, but was not at the end succesful 
        return false;
    }
}
