package com.belsarix.documentsorganizerbybarcode.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the error that caused this exception, use {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult mResult;

	/**
	 * ctor
	 * @param response
	 * @param message
	 */
    public IabException(int response, String message) {
        // The code and message are wrapped in a new IabResult, so every constructor ends in the
        // result-based one.
        this(new IabResult(response, message));
    }
    
	/**
	 * ctor
	 * @param r
	 */
    public IabException(IabResult r) {
        // No cause is attached in this form.
        this(r, null);
    }

	/**
	 * ctor
	 * @param response
	 * @param message
	 * @param cause
	 */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

	/**
	 * ctor
	 * @param r
	 * @param cause
	 */
    public IabException(IabResult r, Exception cause) {
        // The message is taken from the result, so getMessage() matches the result's message; r
        // must not be null here.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
};
