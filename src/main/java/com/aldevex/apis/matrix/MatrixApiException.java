package com.aldevex.apis.matrix;

import com.aldevex.exceptions.AldeVexException;

import org.json.JSONObject;
import timber.log.Timber;

public class MatrixApiException extends AldeVexException
{
  private static final long serialVersionUID = 304525861529790317L;

  @SuppressWarnings("unused")
  private static final String TAG = MatrixApiException.class.getSimpleName();

  private final static int AUTH_FAILED_INVALID_APP_CREDS = 6000;

  private final static int AUTH_FAILED_INVALID_USER_CREDS = 6010;

  private final static int NOT_AUTHENTICATED = 6020;

  private final static int USAGE_LIMIT = 7000;

  private final static int AGENT_NOT_TEAM_MEMBER = 8000;

  private final static int CONTACT_NOT_FOUND = 8010;

  private final static int SAVED_SEARCH_NOT_FOUND = 8020;

  private final static int TABLE_NOT_FOUND = 8030;

  private final static int AUTO_EMAIL_NOT_FOUND = 8030;

  private final static int CROSS_CART_ERROR = 8120;

  private int errorCode;

  private int errorNumber;

  private String message;


  /**
   * Create an exception from the HTTP response body (this should be a
   * serialized JSON representation of the error)
   * 
   * @param responseBody
   */
  public MatrixApiException(String responseBody)
  {
    // The raw body goes to the superclass first, but getMessage is overridden below, so callers
    // see the parsed or generic message instead.
    super(responseBody);

    try {
      JSONObject jsonObject = new JSONObject(responseBody);
      JSONObject errorObject = jsonObject.getJSONObject("Error");

      errorCode = errorObject.getInt("ErrorCode");
      errorNumber = errorObject.getInt("ErrorNumber");
      message = errorObject.getString("Message");
    } catch (Exception e) {
      // The response body could not be read as an error, use a generic
      // message
      Timber.e("Error converting JSON to Error", e);
      Timber.e("Response = " + responseBody);
      // On any parse failure errorCode and errorNumber stay 0, so isCrossCartException returns
      // false for unreadable bodies.
      message = "Unknown error occurred";
    }
  }


  /**
   * Returns the Matrix error's error code
   * 
   * @return
   */
  public int getErrorCode()
  {
    return errorCode;
  }


  /**
   * Returns the Matrix error's error number (more detailed code)
   * 
   * @return
   */
  public int getErrorNumber()
  {
    return errorNumber;
  }


  /**
   * Returns the error's message
   */
  @Override
  public String getMessage()
  {
    return message;
  }


  public boolean isCrossCartException()
  {
    // This compares the detailed error number, not the error code, with CROSS_CART_ERROR.
    return (errorNumber == CROSS_CART_ERROR);
  }
}
