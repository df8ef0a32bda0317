package com.teltario.dmlib.syncml.pack;

public abstract class SyncMLPackage
{
    // In this package, the inheritted packages are:
    // ServerPackage
    // ClientPackage
}
