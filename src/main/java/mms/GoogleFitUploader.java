package mms;

// being written by googlefit
