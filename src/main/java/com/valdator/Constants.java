package com.valdator;

public class Constants {
}
