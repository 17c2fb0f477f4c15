package com.garrelio.connector.com;

import com.garrelio.util.invoker.ConstructorInvocationRequest;
import com.garrelio.util.invoker.InvalidRequestException;
import com.garrelio.util.invoker.InvokeRequest;
import com.garrelio.util.invoker.InvokerThread;
import com.garrelio.util.invoker.MethodInvocationRequest;
import com.garrelio.util.invoker.StaticMethodInvocationRequest;
import com.garrelio.util.thread.ThreadLocalBoolean;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Creates com wrapper objects and routes invocations through a com invoker
 * thread.
 */
final class ComManagerFactory {
    
    private ComManager comManager;

    /**
     * Per-thread flag, set only by initializeThreading and cleared only by uninitializeThreading.
     * On a thread where it is set, the create methods return the Impl objects directly; on any
     * other thread they return Proxy wrappers.
     */
    private ThreadLocalBoolean threadInitialized;

    /**
     * The com invoker thread.
     */
    private ComInvokerThread invokerThread;

    /**
     * Protected constructor.
     * 
     * @param comManager The com manager.
     */
    protected ComManagerFactory(ComManager comManager) {
        
        threadInitialized=new ThreadLocalBoolean();
        invokerThread= null;
        this.comManager = comManager;
    }

    // //////////////////////////////////////////////
    // Com component/class wrapper creation methods.

    /**
     * Create a dispatch object. The actual dispatch object that will be
     * created depends on the type of threading model used by the current
     * thread.
     * 
     * @param name The name of the dispatch.
     * @return The dispatch object.
     */
    protected final Dispatch createDispatch(String name) {
        // A thread that has called initializeThreading gets the implementation itself. Every other
        // thread gets a proxy, including a thread that asked for DAEMON_THREAD.
        if(isThreadInitialized())
            return new DispatchImpl(comManager, name);

        return new DispatchProxy(comManager, name);
    }

    /**
     * Create a dispatch object from a pointer. The actual dispatch object that
     * will be created depends on the type of threading model used by the
     * current thread.
     * 
     * @param pointer The pointer to the dispatch.
     * @return The dispatch object.
     */
    protected final Dispatch dispatchFromPointer(long pointer) {

        DispatchImpl result;

        // If no wrapper can be made for the pointer, null is returned before the thread state is
        // checked, so no proxy is ever built around null.
        if((result=DispatchImpl.create(comManager,pointer))==null)
            return null;

        if(isThreadInitialized())
            return result;

        // The implementation already exists, so the proxy wraps it instead of creating a new one.
        return new DispatchProxy(result);
    }

    /**
     * Create an empty variant.
     * 
     * @return The variant.
     */
    protected final Variant createEmptyVariant() {
        if(isThreadInitialized())
            return VariantImpl.createEmpty(comManager);

        return new VariantProxy(comManager);
    }

    /**
     * The methods below create variants.
     */
    protected final Variant createIntVariant(int value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    protected final Variant createDoubleVariant(double value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    protected final Variant createBooleanVariant(boolean value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    protected final Variant createStringVariant(String value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    protected final Variant createDateVariant(Date value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    protected final Variant createDispatchVariant(Dispatch value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    protected final Variant createArrayVariant(SafeArray value) {
        if(isThreadInitialized())
            return new VariantImpl(comManager, value);
        return new VariantProxy(comManager, value);
    }

    /**
     * Create a variant wrapper.
     * 
     * @param pointer The pointer to the actual com VARIANT structure.
     * @return The variant wrapper.
     */
    protected final Variant variantFromPointer(long pointer) {

        VariantImpl result;

        // As in dispatchFromPointer, a null implementation gives null rather than a proxy.
        if((result=VariantImpl.create(comManager,pointer))==null)
            return null;

        if(isThreadInitialized())
            return result;
        return new VariantProxy(result);
    }

    /**
     * Create a safe array wrapper.
     * 
     * @param pointer The pointer to the actual com SAFEARRAY structure.
     * @return The safe array wrapper, or null if none could be created.
     */
    protected final SafeArray safeArrayFromPointer(long pointer) {
        SafeArrayImpl result;

        if((result=SafeArrayImpl.create(comManager,pointer))==null)
            return null;

        if(isThreadInitialized())
            return result;
        return new SafeArrayProxy(result);
    }

    /**
     * The methods below create SafeArrays.
     */
    protected final SafeArray createBooleanArray(boolean value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createByteArray(byte value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createIntArray(int value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createDoubleArray(double value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createLongArray(long value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createDateArray(Date value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createStringArray(String value[]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createBooleanMatrix(boolean value[][]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createByteMatrix(byte value[][]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createIntMatrix(int value[][]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createDoubleMatrix(double value[][]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createLongMatrix(long value[][]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    protected final SafeArray createStringMatrix(String value[][]) {
        if(isThreadInitialized())
            return new SafeArrayImpl(comManager, value);
        return new SafeArrayProxy(comManager, value);
    }

    /**
     * Stop the invoker thread, ignoring any error.
     */
    protected final void stopInvokerThread() {
        // Any error from interrupting or joining the thread is discarded.
        try {
            stopInvoker();
        } catch (Throwable e) {
        }
    }

    /**
     * Initialize com threading.
     * 
     * @param threadingModel The threading model to use.
     */
    protected final void initializeThreading(ThreadingModel threadingModel) {

        // Does nothing if this thread is already marked initialized, so a repeated call never
        // initializes com twice. DAEMON_THREAD and unrecognized models leave the flag false.
        if(!isThreadInitialized()) {

            if(ThreadingModel.NONE.equals(threadingModel))
                threadInitialized.set(true);

            else if(ThreadingModel.APARTMENTTHREADED.equals(threadingModel))
            {
                // Initialize the thread.
                ComUtil.initializeApartmentThreaded();
                // The flag is set only after ComUtil returns. If initialization throws, the thread
                // stays unmarked and keeps getting proxies.
                threadInitialized.set(true);
            }

            else if(ThreadingModel.MULTITHREADED.equals(threadingModel))
            {
                ComUtil.initializeMultiThreaded();
                threadInitialized.set(true);
            }

            else if(ThreadingModel.DAEMON_THREAD.equals(threadingModel))
            {
            }

        }
    }

    /**
     * Terminate the threading of the current thread.
     */
    protected final void uninitializeThreading(ThreadingModel threadingModel) {

        // Does nothing on an unmarked thread. Pass the same model that was used to initialize,
        // because NONE only clears the flag and never calls ComUtil.
        if(isThreadInitialized()) {
            if(ThreadingModel.NONE.equals(threadingModel))
                threadInitialized.set(false);

            else if(ThreadingModel.APARTMENTTHREADED.equals(threadingModel))
            {
                // Uninitialize the thread.
                ComUtil.uninitializeThread();
                threadInitialized.set(false);
            }

            else if(ThreadingModel.MULTITHREADED.equals(threadingModel))
            {
                // here we uninitialize the current thread.
                ComUtil.uninitializeThread();
                threadInitialized.set(false);
            }

            else if(ThreadingModel.DAEMON_THREAD.equals(threadingModel))
            {
            }

        }
    }

    /**
     * ComManager threading methods.
     */
    protected final boolean isThreadInitialized() {
        return threadInitialized.isTrue();
    }

    /**
     * Invoke a method on an object through the invoker thread.
     * 
     * @param object The object on which the method is called.
     * @param method The method to invoke.
     * @param args The method arguments.
     * @return The return value of the method.
     */
    protected synchronized final Object invokeMethod(Object object, Method method, Object[] args) {
        // All invocation methods synchronize on this factory, so only one request is handed to the
        // invoker thread at a time.
        return sendRequest(new MethodInvocationRequest(object, method, args));
    }

    /**
     * Invoke a specific method.
     * 
     * @param object The object on which the method is called
     * @param methodName The name of the method to invoke.
     * @param args The method arguments.
     * @param argTypes The method argument types.
     * @return Objet The return value. Null is returned if no such method
     *         exists.
     */
    protected synchronized final Object invokeNamedMethod(Object object, String methodName, Object args[],
            Class argTypes[]) {
        try {
            // getMethod finds public methods only. A missing method yields null, which callers
            // cannot tell apart from a method that returned null.
            Method method = object.getClass().getMethod(methodName, argTypes);
            return invokeMethod(object, method, args);
        } catch (NoSuchMethodException ex) {

        }

        return null;
    }

    /**
     * invokes a method without arguments
     * 
     * @param object The object on which the method is called.
     * @param methodName The name of the method to invoke.
     * @return The return value, or null if no such method exists.
     */
    protected synchronized final Object invokeNamedMethodNoArgs(Object object, String methodName) {
        // Null argument types make getMethod look up the method with no parameters.
        return invokeNamedMethod(object, methodName, null, null);
    }

    /**
     * Invoke a specific method, only if the current invoker thread is still
     * available.
     * 
     * @param object The object on which the method is called
     * @param methodName The name of the method to invoke.
     * @return Object The return value. Null is returned if no such method
     *         exists or the invoker thread is not available.
     */
    protected synchronized final Object invokeNoArgMethod(Object object, String methodName) {
        try {
            Method method = object.getClass().getMethod(methodName, null);
            // Optional request: if no invoker thread is ready, this returns null and does not
            // start one.
            return sendRequestOptional(new MethodInvocationRequest(object, method, null), true);
        } catch (NoSuchMethodException ex) {

        }

        return null;
    }

    /**
     * Invoke a specific static method, only if the current invoker thread is
     * still available.
     * 
     * @param targetClass The class to invoke the static method into.
     * @param methodName The name of the method to invoke.
     * @param args The method arguments.
     * @param argTypes The method argument types.
     * @return Object The return value. Null is returned if no such method
     *         exists or the invoker thread is not available.
     */
    protected synchronized final Object invokeStaticMethod(Class targetClass, String methodName, Object[] args,
            Class[] argTypes) {
        try {
            Method method = targetClass.getMethod(methodName, argTypes);
            return sendRequestOptional(new StaticMethodInvocationRequest(method, args), true);
        } catch (NoSuchMethodException ex) {

        }

        return null;
    }

    /**
     * Invokes a constructor .
     * 
     * @param constructor The constructor to invoke.
     * @param args The constructor arguments.
     * @return The created object.
     */
    protected synchronized final Object invokeConstructor(Constructor constructor, Object[] args) {
        return sendRequest(new ConstructorInvocationRequest(constructor, args));
    }

    /**
     * Create a new instance of a target class using the constructor matching
     * the given parameter types.
     * 
     * @param targetClass The class to instantiate.
     * @param args The object constructor parameters.
     * @param argTypes The object constructor parameter types to to used for
     *            lookup.
     */
    protected final synchronized Object newInstance(Class targetClass, Object[] args, Class[] argTypes) {
        try {
            // Only public constructors are found. If none matches, the result is null.
            return invokeConstructor(targetClass.getConstructor(argTypes), args);
        } catch (NoSuchMethodException ex) {

        }

        return null;
    }

    /**
     * Invoke any static method by method object through the invoker thread.
     * 
     * @param method The static method to invoke.
     * @param args The method arguments.
     * @return Object The return value.
     */
    protected synchronized final Object invokeStaticMethodByMethod(Method method, Object[] args) {

        return sendRequest(new StaticMethodInvocationRequest(method, args));
    }

    /**
     * Invoke a specific static method by name through the invoker thread,
     * starting a new invoker thread if needed.
     * 
     * @param targetClass The class to invoke the static method into.
     * @param methodName The name of the method to invoke.
     * @param args The method arguments.
     * @param argTypes The method argument types.
     * @return Object The return value. Null is returned if no such method
     *         exists.
     */
    protected synchronized final Object invokeStaticMethodNoWait(Class targetClass, String methodName, Object[] args,
            Class[] argTypes) {
        try {
            Method method = targetClass.getMethod(methodName, argTypes);
            // Uses sendRequest, so a new invoker thread is created if none is ready, and the
            // result of the call is returned.
            return invokeStaticMethodByMethod(method, args);
        } catch (NoSuchMethodException ex) {

        }

        return null;
    }

    /**
     * Pass a method call request to the invoker thread.
     * 
     * @param request The method invocation request.
     * @return Object The result of the method invocation.
     * @throws ComponentObjectModelException ...
     */
    private synchronized Object sendRequest(InvokeRequest request) throws ComponentObjectModelException {
        return sendRequestOptional(request, false);
    }

    /**
     * Pass a method call request to the invoker thread.
     * 
     * @param request The method invocation request.
     * @param optional Indicate whether the request is an optional one (ie.
     *            Only invoke if the current invoker thread is still available)
     * @return Object The result of the method invocation.
     * @throws ComponentObjectModelException
     */
    private synchronized Object sendRequestOptional(InvokeRequest request, boolean optional)
            throws ComponentObjectModelException {

        try {
            // The current thread is replaced when it is missing, not ready or dead. A thread whose
            // startup failed is not ready, so the next non-optional call starts a fresh one.
            if(invokerThread == null || // No thread
                    !ComInvokerThread.isThreadReady(invokerThread) || // Thread is not ready
                    !invokerThread.isAlive()) // Thread is dead.
            {
                if(optional)
                    return null;

                // Create a new invoker thread.
                invokerThread = new ComInvokerThread();
            }
            // Pass the request to the thread;
            return invokerThread.invokeAndWait(request);
        } catch (InvalidRequestException ex) {
            if(!optional)
                throw new ComponentObjectModelException(ex.toString());
        } catch (ComponentObjectModelException ex) {
            // fillInStackTrace rewrites the trace to this calling thread's stack, so the rethrown
            // exception points at the caller rather than the invoker thread.
            throw (ComponentObjectModelException) ex.fillInStackTrace();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Error ex) {
            throw ex;
        } catch (Throwable ex) {
            // An interrupted wait keeps its interrupt status, and a failure is not passed off as a
            // null result; an optional request, such as a release, still answers null.
            if(ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
            if(!optional)
                throw (ComponentObjectModelException) new ComponentObjectModelException(ex.toString()).initCause(ex);
        }

        return null;
    }

    /**
     * Stop the invoker thread.
     */
    private synchronized void stopInvoker() {
        if(invokerThread == null)
            return;
        if(invokerThread.isAlive())
        {
            // Interrupt first, then wait up to 2000 ms (2 seconds) for the thread to finish.
            invokerThread.interrupt();

            try {
                invokerThread.join(2000);
            } catch (InterruptedException ex) {
                // The caller keeps its interrupt status.
                Thread.currentThread().interrupt();
            }
        }

        // Clearing the reference makes the next non-optional request create a new invoker thread.
        invokerThread = null;
    }

    /**
     * ComInvokerThread inner class.
     */
    final class ComInvokerThread extends InvokerThread {

        private Throwable lastError = null;

        private boolean ready = false;

        private Object lock = new Object();

        /**
         * Constructor.
         */
        public ComInvokerThread() {
            super();
            // A daemon invoker thread does not keep the JVM running.
            this.setDaemon(true);
        }

        /**
         * Set the ready flag.
         * 
         * @param _ready The ready state.
         */
        private void setReady(boolean _ready) {
            synchronized(lock) {
                ready = _ready;

                // notify the caller thread to proceed
                lock.notifyAll();
            }
        }

        /**
         * Retrieve the ready flag. A wait lock is used to ensure memory
         * synchronisation.
         * 
         * @return The ready state.
         */
        private boolean isReady() {
            synchronized(lock) {
                return ready;
            }
        }

        /**
         * Wait until the thread is ready or has failed to start.
         */
        private void waitUntilReady() throws InterruptedException {
            synchronized(lock) {
                // The wait sits in a loop to survive spurious wakeups. It ends when the thread is
                // ready or when startup recorded an error; setReady notifies in both cases.
                while(!isReady() && lastError == null)
                    lock.wait();
            }
        }

        /**
         * Pass a method request to the invoker thread. This method is
         * synchronized to avoid two or more simultaneous requests.
         * 
         * @param request The method invocation request.
         */
        @Override
        public final synchronized Object invokeAndWait(InvokeRequest request) throws InvalidRequestException,
                Throwable {

            // This method synchronizes on the thread object, so callers queue here as well. The
            // thread is started by the first request, not by its constructor.
            if(!isReady()) {
                // invoker is not started or is dead
                synchronized(lock) {
                    // The previous error is cleared before starting, so a stale error cannot end
                    // the wait at once.
                    lastError = null;
                }
                start();
                waitUntilReady();
            }

            synchronized(lock) {
                // An error recorded during startup is thrown to the caller instead of sending the
                // request.
                if(lastError != null)
                    throw lastError;
            }

            return super.invokeAndWait(request);
        }

        /**
         * Start the processing.
         */
        @Override
        public final void runProcess() throws InterruptedException {

            synchronized(lock) {
                lastError = null;
            }
            try {

                // Initialize the com system in this thread.
                initializeThreading(ThreadingModel.APARTMENTTHREADED);

                // Ready.
                setReady(true);

                super.runProcess();
            } catch (RuntimeException | Error ex) {
                // Any error, a link error included, is recorded, or the waiting caller never wakes.
                ex.printStackTrace();
                synchronized(lock) {
                    // The error is stored before the finally block calls setReady(false). When
                    // that wakes waitUntilReady, the waiter sees the error and throws it.
                    lastError = ex;
                }
            } finally {
                setReady(false);
            }
        }

        /**
         * Handle the an interruption to invoker thread.
         */
        @Override
        protected final void threadInterrupted() {
            // Uninitialize the com system for this thread.
            uninitializeThreading(ThreadingModel.APARTMENTTHREADED);
            setReady(false);
        }

        /**
         * Return the ready status of the invoker thread.
         * 
         * @param thread The invoker thread.
         * @return The status of the invoker thread.
         */
        static final boolean isThreadReady(ComInvokerThread thread) {

            return thread.isReady();
        }
    }

}
