/*
 * Exposes the permission obtainer and the version-chosen utility, both built by Java9Module's
 * provider methods.
 */
package com.fenvetra.ee.agent.appagent.java9;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules = Java9Module.class)
@Singleton
public interface Java9Component {
    Java9PermissionObtainer getJava9PermissionObtainer();
    IJava9Util getJava9Util();
}
