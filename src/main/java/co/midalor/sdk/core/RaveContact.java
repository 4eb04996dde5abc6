/*
 * Represents a contact built either from a server contact record or from an external source and
 * id. Getters read from the record when one is present and fall back to the fields stored locally
 * otherwise. setContactData swaps in a new record and user, which changes what the getters return.
 * The source checks test whether a fixed name appears in the current source list.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.system.net.action.v2.me.pojo.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RaveContact {
	/**
	 * External ids are copied from the user under three fixed labels; displayName, pictureURL,
	 * source and externalKey stay null because every getter reads from the record instead.
	 */
	public RaveContact(Contact contact) {
		daoContact = contact;
		user = new RaveUser(daoContact.user);
		
		externalIds = new HashMap<String, String>();
		externalIds.put("Facebook", user.getFacebookId());
		externalIds.put("Google+", user.getGooglePlusId());
		externalIds.put("Twitter", user.getTwitterId());
	}
	
	/**
	 * Creates a contact from an external key.
	 */
	public RaveContact(String sourceName, String externalId, String displayName, String pictureURL) {
		source = new ArrayList<String>();
		source.add(sourceName);
		
		externalIds = new HashMap<String, String>();
		externalIds.put(sourceName, externalId);
		
		this.displayName = displayName;
		this.pictureURL = pictureURL;
		
		// The key joins source and id with a colon; for example, source "src" and id "42" give
		// "src:42".
		externalKey = sourceName + ":" + externalId;
	}	
	
	/**
	 * Switches the getters and the user to the new contact.
	 */
	public void setContactData(Contact contact) {
		// externalIds is not rebuilt here, so it keeps the values from construction; on a contact
		// built from an external key, this switches every getter from the local fields over to the
		// record.
		daoContact = contact;
		user = new RaveUser(daoContact.user);
	}
	
	public HashMap<String, String> getExternalIds() {
		return externalIds;
	}
	
	public RaveUser getUser() {
		return user;
	}
	
	public boolean isEmail() {
		return sourceContains("contacts");		
	}
	
	public boolean isMidaLor() {
		return sourceContains("gg");		
	}
	
	public boolean isFacebook() {
		return sourceContains("facebook");		
	}
	
	public boolean isTwitter() {
		return sourceContains("twitter");		
	}
	
	public boolean isGooglePlus() {
		return sourceContains("gplus");		
	}
	
	public String getThirdPartySource()	{
		// Reads through the user wrapper rather than through the record's user directly, and gives
		// null when there is no record.
		return ((daoContact != null) ? (user.getDaoUser().getThirdPartySource()) : (null));
	}
	
	public String getRaveId()	{
		return ((daoContact != null) ? (daoContact.user.getUuid()) : (null));
	}
	
	public String getDisplayName() {
		return ((daoContact != null) ? (daoContact.user.getDisplayName()) : (displayName));
	}

	public String getPictureURL()	{
		return ((daoContact != null) ? (daoContact.user.getPImageUrl()) : (pictureURL));
	}
	
	public List<String> getSource() {
		return ((daoContact != null) ? (daoContact.source) : (source));
	}
	
	/**
	 * The key is the user's uuid when a record exists, and the external key otherwise.
	 */
	public String getKey() {
		return ((daoContact != null) ? (daoContact.user.getUuid()) : (externalKey));
	}
	
	/**
	 * A null source list counts as not containing the name; otherwise this is an exact,
	 * case-sensitive list lookup.
	 */
	private boolean sourceContains(String sourceName) {
		List<String> currentSources = getSource(); 
		if (currentSources == null)
			return false;
		
		if (currentSources.contains(sourceName))
			return true;
		
		return false;
	}
	
	private Contact daoContact;
	private RaveUser user;
	private List<String> source;
	private HashMap<String, String> externalIds;
	private String displayName;
	private String pictureURL;
	private String externalKey;
}
