/*
 * Carries one user's account and login details, with Lombok's @Data supplying equals, hashCode,
 * toString and any accessor not written out below. The constructors cover different subsets of
 * fields. The int-and-Date forms convert their inputs and delegate to the boolean-and-Timestamp
 * forms, which assign fields directly. Fields a constructor does not take keep Java defaults:
 * userId stays 0, flags stay false and references stay null.
 */
package com.syvira.tac.common.dto;

import java.sql.Timestamp;
import java.util.Date;

import lombok.Data;

@Data
public class UserDTO {
	/**
	 * Package-private like most fields here, so classes in the same package can read and write it
	 * without the accessors.
	 */
	int userId;
	String firstName;
	String lastName;
	String loginId;
	boolean activeInd;
	boolean superAdminInd;
	String password;
	String userName;
	Timestamp lastLoginDttm;
	private String lastLoginInfo;
	Timestamp expiryDate;
	private boolean firstLogin;
	String userTacRecordId;
	
	public UserDTO() {
		super();
	}
	
	/**
	 * Maps activeInd 1 to true and any other value, such as 0 or 2, to false. It turns a non-null
	 * Date into a Timestamp with the same milliseconds and keeps null as null, then delegates with
	 * no record id.
	 */
	public UserDTO(final int userId, final String firstName, final String lastName, final String loginId,final int activeInd,final Date lastLoginDttm,final String lastLoginInfo) {
		this(userId, firstName, lastName, loginId, (activeInd == 1 ? true : false), lastLoginDttm == null ? null: new Timestamp(lastLoginDttm.getTime()), lastLoginInfo, null);
	}	
	
	/**
	 * Same conversions as the constructor above, but passes userTacRecordId through.
	 */
	public UserDTO(final int userId, final String firstName, final String lastName, final String loginId,final int activeInd,final Date lastLoginDttm,final String lastLoginInfo,final String userTacRecordId) {
		this(userId, firstName, lastName, loginId, (activeInd == 1 ? true : false), lastLoginDttm == null ? null: new Timestamp(lastLoginDttm.getTime()), lastLoginInfo, userTacRecordId);
	}
	
	/**
	 * userId is not taken and stays 0. lastLoginDttm may be null, but expiryDate must not be,
	 * since getTime is called on it without a null test and would throw NullPointerException.
	 */
	public UserDTO(final String firstName, final String lastName, final String loginId, 
			final boolean activeInd, final boolean superAdminInd,final Date lastLoginDttm,final Date expiryDate,final String lastLoginInfo,final boolean firstLogin) {
		this(firstName, lastName, loginId, activeInd, superAdminInd, lastLoginDttm == null ? null: new Timestamp(lastLoginDttm.getTime()), new Timestamp(expiryDate.getTime()), lastLoginInfo, firstLogin, null);
	}
	
	/**
	 * Leaves superAdminInd and firstLogin false and expiryDate null, and sets the record id to
	 * null explicitly.
	 */
	public UserDTO(final int userId, final String firstName, final String lastName, final String loginId, 
			final boolean activeInd,final Timestamp lastLoginDttm,final String lastLoginInfo) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.loginId = loginId;
		this.activeInd = activeInd;
		this.lastLoginDttm = lastLoginDttm;
		setLastLoginInfo(lastLoginInfo);
		this.userTacRecordId = null;
	}
	
	public UserDTO(final int userId, final String firstName, final String lastName, final String loginId, 
			final boolean activeInd, final boolean superAdminInd,final Timestamp lastLoginDttm,final Timestamp expiryDate,final String lastLoginInfo,
			final boolean firstLogin, final String userTacRecordId) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.loginId = loginId;
		this.activeInd = activeInd;
		this.superAdminInd = superAdminInd;
		this.lastLoginDttm = lastLoginDttm;
		this.expiryDate = expiryDate;
		this.firstLogin = firstLogin;
		setLastLoginInfo(lastLoginInfo);
		this.userTacRecordId = userTacRecordId;
	}
	
	
	/**
	 * Target of the int-and-Date constructors; superAdminInd, firstLogin and expiryDate keep their
	 * defaults.
	 */
	public UserDTO(final int userId, final String firstName, final String lastName, final String loginId, 
			final boolean activeInd,final Timestamp lastLoginDttm,final String lastLoginInfo, final String userTacRecordId) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.loginId = loginId;
		this.activeInd = activeInd;
		this.lastLoginDttm = lastLoginDttm;
		setLastLoginInfo(lastLoginInfo);
		this.userTacRecordId = userTacRecordId;
	}
	
	/**
	 * Target of the Date-based constructor; userId is never assigned here and remains 0.
	 */
	public UserDTO(final String firstName, final String lastName, final String loginId, 
			final boolean activeInd, final boolean superAdminInd,final Timestamp lastLoginDttm,final Timestamp expiryDate,final String lastLoginInfo,
			final boolean firstLogin, final String userTacRecordId) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.loginId = loginId;
		this.activeInd = activeInd;
		this.superAdminInd = superAdminInd;
		this.lastLoginDttm = lastLoginDttm;
		this.expiryDate = expiryDate;
		this.firstLogin = firstLogin;
		setLastLoginInfo(lastLoginInfo);
		this.userTacRecordId = userTacRecordId;
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	/**
	 * Uses get rather than is for a boolean; JavaBeans introspection accepts either, so the
	 * property is still activeInd.
	 */
	public boolean getActiveInd() {
		return activeInd;
	}

	public void setActiveInd(boolean activeInd) {
		this.activeInd = activeInd;
	}

	public boolean getSuperAdminInd() {
		return superAdminInd;
	}

	public void setSuperAdminInd(boolean superAdminInd) {
		this.superAdminInd = superAdminInd;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Timestamp getLastLoginDttm() {
		return lastLoginDttm;
	}

	public void setLastLoginDttm(Timestamp lastLoginDttm) {
		this.lastLoginDttm = lastLoginDttm;
	}

	public String getLastLoginInfo() {
		return lastLoginInfo;
	}

	/**
	 * The constructors call this instead of writing the field, so any logic added here would also
	 * run during construction.
	 */
	public void setLastLoginInfo(String lastLoginInfo) {
		this.lastLoginInfo = lastLoginInfo ;
	}

	public Timestamp getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Timestamp timestamp) {
		this.expiryDate = timestamp;
	}

	/**
	 * Bean introspection strips get and finds the property userTacRecordId, the same name
	 * getUserTacRecordId would give.
	 */
	public String getuserTacRecordId() {
		return this.userTacRecordId;
	}

	public void setuserTacRecordId(String userTacRecordId) {
		this.userTacRecordId = userTacRecordId;		
	}

}
