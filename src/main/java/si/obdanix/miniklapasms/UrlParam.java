/*
 * Maps each request field to its form parameter name, which getParam() supplies when building
 * name-value pairs.
 */
package si.obdanix.miniklapasms;

public enum UrlParam {
	USERNAME("j_username"),
	PASSWORD("j_password"),
	MSISDN("msisdn"),
	SID("sid"),
	RECIPIENT("recipient"),
	TEXT("text"),
	CODE("code");

	private String param;
	private UrlParam(String param) {
		this.param = param;
	}
	
	public String getParam() {
		return param;
	}
}
