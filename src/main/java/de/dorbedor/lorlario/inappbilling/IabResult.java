package de.dorbedor.lorlario.inappbilling;

/**
 * Answer of an in-app billing call: the response code of the billing service (0 = OK) and a
 * readable message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	// z.B. "Billing unavailable (response 3)"
	@Override
	public String toString() {
		return mMessage + " (response " + mResponse + ")";
	}
}
