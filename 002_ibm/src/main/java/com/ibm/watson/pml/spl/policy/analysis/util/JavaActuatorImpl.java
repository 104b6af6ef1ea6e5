/*
 * Implements the SPL Actuator by reflection: invokeMethod calls a public method on a given object,
 * and modifyInstance assigns its public fields. When URLs are configured, each call builds a
 * URLClassLoader over them whose parent is the instance's class loader, resolves the class through
 * it, and closes it in finally. Argument types are turned into Java classes by
 * JavaSPLTypeConstants so that getMethod can find the matching overload. Reflection exceptions are
 * rethrown as SPLException carrying only their message.
 */
package com.ibm.watson.pml.spl.policy.analysis.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.imperius.javaspl.JavaSPLTypeConstants;
import org.apache.imperius.spl.core.Actuator;
import org.apache.imperius.spl.core.Argument;
import org.apache.imperius.spl.core.TypeInfo;
import org.apache.imperius.spl.parser.exceptions.SPLException;

public class JavaActuatorImpl implements Actuator {

    /**
     * When null, classes are resolved with Class.forName instead of a URL loader.
     */
    private URL [] fUrls = null;
    public JavaActuatorImpl()
    {
    }
    
    public JavaActuatorImpl( URL[] urls)
    {
        fUrls  = urls;
    }
    
    /**
     * The target class is taken from the instance's runtime class, not from the className
     * argument.
     */
    public Object invokeMethod( String className, 
                                String qualifier, 
                                Object instance, 
                                String methodName, 
                                List arguments) 
            throws SPLException
    {
        Object result = null;
        URLClassLoader loader = null;
        try {
            Class clazz = null;
            /*
             * Load the class of the given instance, optionally through
             * a class loader over the configured URLs
             */
            if( this.fUrls == null)
                clazz  = Class.forName( instance.getClass().getName());
            else
            {
                // A new loader per call, closed afterwards; it delegates to the instance's
                // own loader, so the instance's class is the one resolved.
                loader = new URLClassLoader( fUrls, instance.getClass().getClassLoader());
                clazz = loader.loadClass( instance.getClass().getName());
            }
            
            
            /*
             * Build the parameter type list and get the class Method corresponding
             * to the member function to be executed
             */
            
            
            Class [] paramTypes = _getParameterTypeArray( arguments);
            // getMethod finds public methods, inherited ones included, whose parameter types equal
            // the converted array exactly; no widening or boxing is tried when looking it up.
            Method method = clazz.getMethod( methodName, paramTypes);
            // Both branches invoke the method; with no arguments an empty array is passed.
            // Example: two Arguments with values 5 and "a" give params {5, "a"}.
            if( arguments.size() != 0)
            {
                List paramValues = new ArrayList();
                
                for( Iterator it = arguments.iterator(); it.hasNext();)
                {
                    Argument arg = (Argument)it.next();
                    // Values are passed in list order, matching paramTypes; Method.invoke unwraps
                    // wrapper objects for primitive parameters.
                    paramValues.add( arg.getValue());
                }
                
                Object [] params = paramValues.toArray();
                /*
                 *  Execute the method
                 */
                result = method.invoke( instance, params);
            }
            else
            {
                Object [] params = new Object[ 0];
                result  = method.invoke( instance, params);
                
            }
            // Method.invoke returns null when the target method is void.
            return result;
        } catch (ClassNotFoundException e) {
            throw  new SPLException( e.getMessage());
        } catch (SecurityException e) {
            throw  new SPLException( e.getMessage());
        } catch (NoSuchMethodException e) {
            throw  new SPLException( e.getMessage());
        } catch (IllegalArgumentException e) {
            throw  new SPLException( e.getMessage());
        } catch (IllegalAccessException e) {
            throw  new SPLException( e.getMessage());
        } catch (InvocationTargetException e) {
            // Only this exception's message is kept; the exception thrown by the invoked method,
            // held as its cause, is not passed on.
            throw  new SPLException( e.getMessage());
        } finally {
            // Runs on success and on failure; loader is null when no URLs were given.
            _closeLoader( loader);
        }
    }
    
    public void modifyInstance( String className, 
                                String qualifier, 
                                Object instance, 
                                Map memberMap) 
            throws SPLException
    {
        URLClassLoader loader = null;
        try {
            Class clazz = null;
            // Unlike invokeMethod, this resolves the class from className, which must be a fully
            // qualified name that can be loaded here.
            if( this.fUrls == null)
                clazz  = Class.forName( className);
            else
            {
                // Delegates to the instance's own loader, so the instance's class is the one resolved.
                loader = new URLClassLoader( fUrls, instance.getClass().getClassLoader());
                clazz = loader.loadClass( className);
            }
            
            // Fields are set one at a time, so if one lookup or assignment fails, fields set
            // earlier stay changed. getField sees only public fields, inherited ones included.
            for( Iterator keyIt = memberMap.keySet().iterator(); keyIt.hasNext();)
            {
                String propName = (String)keyIt.next();
                Object value  = memberMap.get( propName);
                Field member = clazz.getField( propName);
                member.set( instance, value);
            }
        } catch (ClassNotFoundException e) {
            throw  new SPLException( e.getMessage());
        } catch (SecurityException e) {
            throw  new SPLException( e.getMessage());
        } catch (NoSuchFieldException e) {
            throw  new SPLException( e.getMessage());
        } catch (IllegalArgumentException e) {
            throw  new SPLException( e.getMessage());
        } catch (IllegalAccessException e) {
            throw  new SPLException( e.getMessage());
        } finally {
            _closeLoader( loader);
        }
        
    }
    /**
     * Errors while closing are ignored so they cannot hide the result or exception of the call.
     */
    private static void _closeLoader( URLClassLoader loader)
    {
        if( loader != null)
        {
            try {
                loader.close();
            } catch (IOException e) {
            }
        }
    }
    private Class [] _getParameterTypeArray( List inParameterList)
    throws SPLException
    {
        int listSize = inParameterList.size();
        int i=0;
        // The array has one slot per argument, filled in list order so it lines up with the values
        // passed to invoke.
        Class [] paramTypeArray = new Class[listSize];
        try
        {
            for( Iterator it = inParameterList.iterator(); it.hasNext();)
            {
                Argument arg = (Argument) it.next();
                TypeInfo tp = arg.getType();
                boolean isArray = arg.getIsArray();
                String referenceName = arg.getReferenceTypeName();
                // The Java class depends on the internal type code, the array flag and the
                // reference type name; ClassNotFoundException arises when a reference type cannot
                // be resolved.
                Class paramType = JavaSPLTypeConstants.convertInternalTypeToJavaType( tp.getType(), isArray, referenceName);
                paramTypeArray[i++] = paramType;
            }
            
            return paramTypeArray;
        }
        catch( ClassNotFoundException e)
        {
            // Prints the trace before rethrowing, because the SPLException keeps only the message.
            e.printStackTrace();
            throw new SPLException( e.getMessage());
        }
    }
}
