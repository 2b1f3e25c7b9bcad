/*
 * Checks that AppTest's signIn() ends on an intent for HomeActivity by comparing the intent's
 * component class name.
 */
package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;

import com.taltevik.stockmanager.activity.HomeActivity;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void signInReachesHome() {
        assertEquals(HomeActivity.class.getName(), signIn().getComponent().getClassName());
    }
}
