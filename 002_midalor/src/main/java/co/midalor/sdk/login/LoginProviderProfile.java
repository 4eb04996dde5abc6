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
	private String birthday;
	private String email;
	private Object rawProviderProfileObject;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Object getRawProviderProfileObject() {
		return rawProviderProfileObject;
	}

	public void setRawProviderProfileObject(Object rawProviderProfileObject) {
		this.rawProviderProfileObject = rawProviderProfileObject;
	}
}
