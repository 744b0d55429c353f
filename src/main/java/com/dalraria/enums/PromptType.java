package com.dalraria.enums;

/**
 * The look of a prompt dialog.
 */
public enum PromptType {
    ERROR,
    WARNING,
    SUCCESS
}
