package com.paragon.Iservice;

/** Told when a translation the service was asked to cache is done. */
interface IRemoteServiceCallback {
	void onTranslateFinish(String result, boolean error);
}
