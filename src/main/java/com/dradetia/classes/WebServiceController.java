package com.dradetia.classes;

/*
Controller for Web Services
*/
public class WebServiceController {
}
