package com.mitedor.usraayi;

// Marks the service that owns the audio cache; nothing is called through it
public interface CacheController
{
}
