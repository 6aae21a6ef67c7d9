package model;

/** How an install session ended, as InstallResultReceiver completes its futures. */
public enum Outcome {
    SUCCESS
}
