/*
 * Exception that carries an integer status code together with its message.
 */
package com.crm.phonebridge

class ApiProblem(val status: Int, message: String) : Exception(message)
