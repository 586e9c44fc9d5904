/*
 * Builds a text line naming a user's description and request.
 */
package unnamed;

final class UserRequestLog
{
	public UserRequestLog(Messenger svc, String description, String request)
	{
		String msg = "";

		msg = msg + "user " + description + " requested " + request;
	}
}
