/*
 * Fixed addresses of the web service, one per action, where START and SEND share the same address.
 * Callers pass getUrl() as the first argument when executing a task, as registration does with
 * REGISTER.
 */
package si.obdanix.miniklapasms;

public enum Url {
	START("http://klapa.simobil.net/klapa/mini_klapa.php"),
	CAPTCHA("http://klapa.simobil.net/klapa/captcha.php"),
	LOGIN("http://klapa.simobil.net/klapa/j_spring_security_check"),
	LOGIN2("http://klapa.simobil.net/klapa/mini_login2.php"),
	REGISTER("http://klapa.simobil.net/klapa/mini_register.php"),
	SEND("http://klapa.simobil.net/klapa/mini_klapa.php");
	
	private String url;
	private Url(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
