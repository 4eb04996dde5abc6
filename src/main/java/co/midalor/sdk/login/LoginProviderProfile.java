/*
 * Profile data that a login provider fills in through setters before it passes the object to
 * fireProfileCallback; GplusLoginProvider.requestProfile, for example, sets only name and email.
 * Any field left unset stays null. rawProviderProfileObject can carry the provider's own profile
 * object untyped.
 */
package co.midalor.sdk.login;

/**
 * A user's profile as a login provider reports it.
 */
public class LoginProviderProfile {
	private String id;
	private String name;
	private String firstName;
	private String middleName;
	private String lastName;
	/**
	 * Kept as a plain string; no date format is checked here.
	 */
	private String birthday;
	private String email;
	private Object rawProviderProfileObject;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setRawProviderProfileObject(Object rawProviderProfileObject) {
		this.rawProviderProfileObject = rawProviderProfileObject;
	}
}
