/*
 * Presents a DAO User as an app-facing profile, forwarding each getter and setter to the wrapped
 * object. Some values are derived instead of copied: the picture URL gains a size query for
 * Facebook images, and the state string maps to RaveUserState. The wrapped User can be swapped at
 * any time through setUserData.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.system.dao.User;

import java.util.Date;

/**
 * Wrapper class for the DAO User
 */
public class RaveUser {
	/**
	 * getAccountState derives this from the DAO's lowercase state string. A null or unrecognised
	 * string gives NONE.
	 */
	public enum RaveUserState {
		NONE,
		ANONYMOUS,
		PERSONALIZED,
		AUTHENTICATED
	}
	
	/**
	 * Stays null after the no-arg constructor until setUserData is called. Only setUsername,
	 * setRealName, setPictureURL and setGender check it for null.
	 */
	private User daoUser;
	
	public User getDaoUser() {
		return daoUser;
	}
	
	public RaveUser() {
		
	}
	
	public RaveUser(User daoUser) {
		this.daoUser = daoUser;
	}

	public void setUserData(User daoUser) {
		this.daoUser = daoUser;	
	}
	
	/************* Getters/Setters ***************/
	
	public String getDisplayName() {
		return daoUser.getDisplayName();
	}
	
	public void setDisplayName(String displayName) {
		daoUser.setDisplayName(displayName);
	}
	
	public String getUsername() {
		return daoUser.getUsername();
	}
	
	public void setUsername(String username) {
		if (daoUser != null) {
			daoUser.setUsername(username);
		}
	}
	
	public String getEmail() {
		return daoUser.getEmail();
	}
	
	public void setEmail(String email) {
		daoUser.setEmail(email);
	}
	
	public String getRaveId() {
		return daoUser.getUuid();
	}
	
	public String getRealName() {
		return daoUser.getName();
	}
	
	public void setRealName(String realName) {
		if (daoUser != null) {
			daoUser.setName(realName);
		}
	}
	
	public String getFacebookId() {
		return daoUser.getFbUid();
	}
	
	public String getTwitterId() {
		return daoUser.getTwUid();
	}
	
	public String getGooglePlusId() {
		return daoUser.getGplusUid();
	}
	
	public String getThirdPartyId() {
		return daoUser.getThirdPartyId();
	}
	
	public String getPictureURL() {
		// Facebook-sourced images get a fixed size query. For example, a URL u becomes
		// u?width=100&height=100. Every other source returns the stored URL unchanged.
		if (daoUser.getPImageSource() != null && daoUser.getPImageUrl() != null && daoUser.getPImageSource().equals("facebook")) {
			return daoUser.getPImageUrl() + "?width=100&height=100";
		}		
		return daoUser.getPImageUrl();
	}
	
	public void setPictureURL(String pictureURL) {
		if (daoUser != null) {
			daoUser.setPImageUrl(pictureURL);
		}
	}
	
	public String getGender() {
		return daoUser.getGender();
	}
	
	public void setGender(String gender) {
		if (daoUser != null) {
			daoUser.setGender(gender);
		}
	}
	
	public Date getBirthdate() {
		return daoUser.getBirthdate();
	}

	public void setBirthdate(Date birthDate) {
		daoUser.setBirthdate(birthDate);
	}
	
	public boolean isGuest() {
		// True only when the state string is exactly "anonymous".
		return getAccountState().equals(RaveUserState.ANONYMOUS);
	}

	public RaveUserState getAccountState() {
		// The comparisons are case-sensitive, so "Anonymous" maps to NONE.
		String state = daoUser.getState();
		if (state == null)
			return RaveUserState.NONE;
		if (state.equals("anonymous"))
			return RaveUserState.ANONYMOUS;
		if (state.equals("authenticated"))
			return RaveUserState.AUTHENTICATED;
		if (state.equals("personalized"))
			return RaveUserState.PERSONALIZED;
		return RaveUserState.NONE;
	}
}
