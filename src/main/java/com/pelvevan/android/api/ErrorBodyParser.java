/*
 * Turns the error body of a failed Retrofit response into an ErrorDescriptionResponse, using a
 * Gson converter taken from a Retrofit built by ApiServices.createRetrofit.
 */
package com.pelvevan.android.api;

import com.pelvevan.android.api.responsemodel.ErrorDescriptionResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorBodyParser {

    public static ErrorDescriptionResponse parseErrorResponse(Response<?> response){

        Converter<ResponseBody, ErrorDescriptionResponse> converter =
                ApiServices.createRetrofit()
                        .responseBodyConverter(ErrorDescriptionResponse.class, new Annotation[0]);

        ErrorDescriptionResponse errorResponse;

        try {
            // Reading consumes the error body, so a response can be parsed this way only once.
            errorResponse = converter.convert(response.errorBody());
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure, callers get an empty ErrorDescriptionResponse instead of null.
            errorResponse = new ErrorDescriptionResponse();
        }
        return errorResponse;
    }
}
