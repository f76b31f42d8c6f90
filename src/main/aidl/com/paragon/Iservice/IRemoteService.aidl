package com.paragon.Iservice;

import com.paragon.Iservice.IRemoteServiceCallback;

/** Callback registration, bound with the action <package>.IRemoteService. */
interface IRemoteService {
	void registerCallback(IRemoteServiceCallback cb);
	void unregisterCallback(IRemoteServiceCallback cb);
}
