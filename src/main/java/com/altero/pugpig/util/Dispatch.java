/*
 * Keeps the pending delayed calls in one shared list so they can be cancelled; each Call posts
 * itself to a main-looper Handler and takes itself off the list before running. perform, which
 * NotificationCenter also calls without delay, finds the method by name through reflection up the
 * class chain. Cancelling matches the same target object, method name and an equal argument.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Calls a method by name, private ones too, on the main thread after a delay, with its argument or
 * with none when the argument is null.
 */
public class Dispatch
{
    /**
     * Guarded by its own monitor because calls can be scheduled or cancelled from any thread while
     * Calls run on the main thread.
     */
    private static final ArrayList<Call> pendingCalls = new ArrayList<>();

    public static void performSelectorAfterDelay( Object target, String methodName, Object argument, float seconds )
    {
        Call call = new Call( target, methodName, argument );
        synchronized ( pendingCalls ) {
            pendingCalls.add( call );
        }
        // Seconds become whole milliseconds by truncation; for example, 0.25 gives 250 and 0.0005
        // gives 0, which runs on the next turn of the main loop.
        call.handler.postDelayed( call, (long)( seconds * 1000 ) );
    }

    public static void cancelPreviousPerformRequestsWithSelector( Object target, String methodName, Object argument )
    {
        synchronized ( pendingCalls ) {
            pendingCalls.removeIf( call -> {
                // The target is compared by identity and the argument by equals, so two equal
                // strings count as the same argument.
                boolean same = call.target == target && call.methodName.equals( methodName ) && Objects.equals( call.argument, argument );
                if ( same )
                    call.handler.removeCallbacks( call );
                return same;
            } );
        }
    }

    /**
     * Calls the named method that takes the argument, or the one that takes nothing when the
     * argument is null; else the other of the two.
     */
    static void perform( Object target, String methodName, Object argument )
    {
        Method match = null, fallback = null;
        // The search stops at the first class in the chain that holds a match, so a subclass's
        // method hides one in a superclass; a fallback can come from any class searched before
        // that.
        for ( Class<?> type = target.getClass(); type != null && match == null; type = type.getSuperclass() ) {
            for ( Method method : type.getDeclaredMethods() ) {
                Class<?>[] parameters = method.getParameterTypes();
                // With a null argument, every one-parameter method of that name qualifies,
                // whatever its parameter type.
                boolean takesArgument = parameters.length == 1 && ( argument == null || parameters[0].isInstance( argument ) );
                if ( !method.getName().equals( methodName ) || !( takesArgument || parameters.length == 0 ) )
                    continue;
                // A match takes one parameter when an argument is given and none when it is null;
                // the other kind is kept as the fallback. For example, a null argument with only
                // foo(Dictionary) declared calls foo(null), and a non-null argument with only
                // foo() declared calls foo() and drops the argument.
                if ( takesArgument == ( argument != null ) )
                    match = method;
                else if ( fallback == null )
                    fallback = method;
            }
        }
        match = match != null ? match : fallback;
        if ( match == null )
            throw new IllegalArgumentException( target.getClass().getName() + " has no method " + methodName );
        try {
            // Lets private and protected methods be called too.
            match.setAccessible( true );
            match.invoke( target, match.getParameterTypes().length == 0 ? new Object[0] : new Object[] { argument } );
        } catch ( InvocationTargetException e ) {
            // Unwraps the method's own exception so callers see what it threw; a checked exception
            // is wrapped in a RuntimeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new RuntimeException( e.getCause() );
        } catch ( IllegalAccessException e ) {
            throw new RuntimeException( e );
        }
    }

    private static class Call implements Runnable
    {
        /**
         * Each call gets its own handler on the main looper, which is used both to post it and to
         * cancel it.
         */
        final Handler handler = new Handler( Looper.getMainLooper() );
        final Object target;
        final String methodName;
        final Object argument;

        Call( Object target, String methodName, Object argument )
        {
            this.target = target;
            this.methodName = methodName;
            this.argument = argument;
        }

        @Override
        public void run()
        {
            synchronized ( pendingCalls ) {
                // Removed before the call runs, so a later cancel finds nothing, and an exception
                // from perform cannot leave the entry behind.
                pendingCalls.remove( this );
            }
            perform( target, methodName, argument );
        }
    }
}
