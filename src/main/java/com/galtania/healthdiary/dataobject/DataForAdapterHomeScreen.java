/*
 * What the home list shows: the user's profile for the header and the categories for the cards.
 */
package com.galtania.healthdiary.dataobject;

public class DataForAdapterHomeScreen {
    private UserInfo userInfo;
    private Category[] categories;

    public DataForAdapterHomeScreen(UserInfo userInfo, Category[] categories) {
        this.userInfo = userInfo;
        this.categories = categories;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Category[] getCategories() {
        return categories;
    }
}
