/*
 * Mutable holder for one user's profile and login details, with each value stored as a string
 * exactly as set. There is no validation or logic; getters return whatever the setters last
 * stored.
 */
package com.pelvedor.ingressmobile.object;

public class UserDetails {

    private String userId;
    private String username;
    /**
     * Held as plain text exactly as passed to setPassword.
     */
    private String password;
    private String fullName;
    private String department;
    private String phone;
    private String email;
    private String address;
    private String remarks;
    private String photo;

    /**
     * The no-argument constructor leaves every field null until its setter is called.
     */
    public UserDetails() {}

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoto() {
        return photo;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDepartment() {
        return department;
    }

    public String getPhone() {
        return phone;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
