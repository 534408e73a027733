/*
 * Returns to root without a Firebase user; otherwise loads user info, then starts socket handling.
 */
package com.cyreto.android3

internal class AuthCheckCallback(private val activity: HomeActivity) : () -> Unit {
	override fun invoke(){
		if( activity.mAuth?.currentUser == null){
			activity.popToRoot(activity)
		}else{
			activity.getUserInfo {
				activity.socketHandler()
			}
		}
	}
}
