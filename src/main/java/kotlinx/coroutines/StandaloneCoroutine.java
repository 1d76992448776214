/*
 * Runs a coroutine as a standalone job inside a parent context and sends uncaught failures to
 * AppContextKt.handleCoroutineException. The constructor builds the context by adding this job to
 * the parent context. Both getContext and getCoroutineContext return that context. resumeWith
 * converts the body's result into a completion state and repeats the JobSupport completion attempt
 * until it settles.
 */
package kotlinx.coroutines;

import de.melvivik.profilePictureCopier.AppContextKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public class StandaloneCoroutine extends JobSupport implements Job, Continuation, CoroutineScope {
    public final CoroutineContext context;
    public final CoroutineContext parentContext;
    
    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }
    
    public void onStart() {
    }
    
    @Override
    public boolean isActive() {
        return super.isActive();
    }
    
    @Override
    public final void onCompletionInternal(Object state) {
        if (state instanceof CompletedExceptionally) {
            Throwable cause = ((CompletedExceptionally) state).cause;
        }
    }
    
    @Override
    public final void handleOnCompletionException$kotlinx_coroutines_core(Throwable exception) {
        AppContextKt.handleCoroutineException(this.context, exception);
    }
    
    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }
    
    @Override
    public final void resumeWith(Object result) {
        // A failed result becomes a CompletedExceptionally state, and a successful one becomes its
        // value.
        Object proposedState = AppContextKt.toState(result, null);
        Object completionResult;
        // The state is read again on each pass, because COMPLETING_RETRY means it changed while
        // the attempt was running.
        do {
            Object state = this.getState$kotlinx_coroutines_core();
            completionResult = this.tryMakeCompleting(state, proposedState);
            // COMPLETING_ALREADY means the job was already completed elsewhere. If this result was
            // a failure, its cause is attached to the thrown error.
            if (completionResult == JobSupportKt.COMPLETING_ALREADY) {
                CompletedExceptionally exceptionally;
                if (proposedState instanceof CompletedExceptionally) {
                    exceptionally = (CompletedExceptionally)proposedState;
                } else {
                    exceptionally = null;
                }
                
                throw (new IllegalStateException("Job " + this + " is already complete or completing, " + "but is being completed with " + proposedState, exceptionally != null ? exceptionally.cause : null));
            }
        } while(completionResult == JobSupportKt.COMPLETING_RETRY);
        
    }
    
    @Override
    public boolean handleJobException(Throwable e) {
        // Returning true tells JobSupport that the exception has been handled here.
        AppContextKt.handleCoroutineException(this.context, e);
        return true;
    }
    
    @Override
    public final void onStartInternal$kotlinx_coroutines_core() {
        this.onStart();
    }
    
    @Override
    public String cancellationExceptionMessage() {
        // For this class the message is "StandaloneCoroutine was cancelled"; a subclass puts its
        // own simple name in front.
        StringBuilder message = (new StringBuilder()).append(this.getClass().getSimpleName()).append(" was cancelled");
        return message.toString();
    }
    
    @Override
    public String nameString$kotlinx_coroutines_core() {
        CoroutineContextKt.getCoroutineName(this.context);
        return super.nameString$kotlinx_coroutines_core();
    }
    
    public StandaloneCoroutine(CoroutineContext parentContext, boolean active) {
        super(active);
        this.parentContext = parentContext;
        // Adding the job to the parent context makes it the Job element that code running in this
        // context sees.
        this.context = this.parentContext.plus((CoroutineContext)this);
    }
}
