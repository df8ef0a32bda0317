// Stand-in for the account app's service interface (a host app, not part of this project).
package com.aws.account.service;

interface AccountServiceInterface {
	String GetUserAuthData();
}
